/*
 * Receives the start, success and failure of one operation.
 */
package unnamed;

interface Callback {
   void onSuccess();

   void onBegin();

   void onError(Exception e);
}
