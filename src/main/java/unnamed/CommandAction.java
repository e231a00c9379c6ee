/*
 * Callback that adds one command to the owner when the operation succeeds, passes errors to the
 * owner's handleError and ignores begin.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class CommandAction implements Callback {
   private final GameController owner;
   private final Command command;

   public CommandAction(GameController owner, Command command) {
      this.owner = owner;
      this.command = command;
   }

   public final void onSuccess() {
      this.owner.addCommand(this.command);
   }

   public final void onBegin() {
   }

   public final void onError(Exception e) {
      this.owner.handleError(e);
   }
}
