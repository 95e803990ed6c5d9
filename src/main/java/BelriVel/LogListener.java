/*
 * Contract to add or remove TextBuilder listeners and receive a log call by method name and
 * arguments.
 */
package BelriVel;

interface LogListener {
   void addListener(TextBuilder listener);

   void removeListener(TextBuilder listener);

   void onLog(String methodName, Object[] args);
}
