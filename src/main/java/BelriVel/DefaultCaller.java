package BelriVel;
public class DefaultCaller implements Caller { public DefaultCaller(Object o, ExchangeLogger l){} }
