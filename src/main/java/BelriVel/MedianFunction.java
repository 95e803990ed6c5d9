/*
 * Returns the median of the arguments as a formatted decimal. The values are sorted, and for an
 * even count the two middle values are averaged. No arguments give zero.
 */
package BelriVel;

import java.math.BigDecimal;
import java.util.Arrays;

public class MedianFunction implements Function {
    
    @Override
    public String evaluate(String[] args, String[] qualifiers) throws EngineException {
        BigDecimal result = BigDecimal.ZERO;
        BigDecimal[] values = new BigDecimal[ args == null ? 0 : args.length ];
        for( int i = 0 ; args != null && i < args.length ; i++ )
        {
            // An argument that cannot be parsed counts as zero, which can shift the median; for
            // example, {"5", "x", "9"} gives 5.
            values[ i ] = DecimalValues.parseBigDecimal( args[ i ] , BigDecimal.ZERO );
        }
        Arrays.sort( values );
        if( values.length % 2 == 1 )
        {
            result = values[ (values.length -1 ) / 2 ];
        }
        else if( values.length > 0 )
        {
            // For {"3", "1", "4", "2"}, sorting gives 1, 2, 3, 4 and ndx is 2, so the result is (2
            // + 3) / 2 = 2.5. Dividing by 2 always gives a finite decimal.
            int ndx = (values.length / 2 );
            result = values[ ndx - 1 ]
                .add( values[ ndx ] )
                .divide( BigDecimal.valueOf( 2 ) );
        }
        return DecimalValues.formatBigDecimal( result );
    }
}
