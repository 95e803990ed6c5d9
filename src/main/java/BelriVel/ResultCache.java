package BelriVel;
public class ResultCache<K,V> { public boolean lookup(K k, V[] out){return false;} public void put(K k, V v){} }
