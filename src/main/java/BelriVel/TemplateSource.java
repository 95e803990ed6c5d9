package BelriVel;
import java.io.InputStream; public class TemplateSource implements Operation { public TemplateSource(String p, String d){} public void load(InputStream s) throws EngineException {} public void load() throws EngineException {} public void visit(ExecutionContext2 c) throws ProviderException {} public OperationSource getSource(){return null;} }
