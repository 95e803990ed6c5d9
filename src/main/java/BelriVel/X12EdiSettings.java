/*
 * EDI settings preset for X12, with an empty first argument and "edi.dat" as the third.
 */
package BelriVel;

public class X12EdiSettings extends EdiSettingsBase {
   public X12EdiSettings() {
      super("", "X12", "edi.dat");
   }
}
