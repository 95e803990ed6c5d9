package BelriVel;
public class RemoteLogSink { public RemoteLogSink(ExchangeConnection2 e){} public void send(String target, DataMap data, Object o){} public void close(){} }
