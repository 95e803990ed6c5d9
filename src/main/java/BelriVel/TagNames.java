package BelriVel;
public class TagNames extends SchemeEndpoints { public TagNames(String id,String r,String a,String c,String... al){super(id,r,a,c,al);} }
