package BelriVel;
public interface CommandInterface { void execute(ActionContext ctx) throws CodedException; default String getAlias(){return "";} }
