package unnamed;

/**
 * Wraps another callback: the owner shows a busy state on begin and hides it on success or error,
 * then the wrapped callback is told.
 */
final class ChainedCallback implements Callback {
   private final GameController owner;
   private final Callback next;

   public ChainedCallback(GameController owner, Callback next) {
      this.owner = owner;
      this.next = next;
   }

   public final void onSuccess() {
      this.owner.hideBusy();
      if(this.next != null) {
         this.next.onSuccess();
      }

   }

   public final void onError(Exception e) {
      this.owner.hideBusy();
      if(this.next != null) {
         this.next.onError(e);
      } else {
         // Without a wrapped callback, errors are still reported by the owner.
         this.owner.showError(e);
      }
   }

   public final void onBegin() {
      this.owner.showBusy();
      if(this.next != null) {
         this.next.onBegin();
      }

   }
}
