package BelriVel;
public class Attribute { public String getName(){return null;} public String getValue(){return null;} public String getType(){return null;} }
