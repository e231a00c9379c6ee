package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Command that also carries a title and help text. The label argument becomes the Command's own
 * label, and the four-argument constructor leaves help null.
 */
final class LabeledCommand extends Command {
   private final String hint = null;
   private final String help;
   private final String title;

   public LabeledCommand(String key, int commandType, int priority, String title, String help, String label) {
      super(label, commandType, priority);
      this.title = title;
      this.help = help;
   }

   public LabeledCommand(String title, String label, int commandType, int priority) {
      this(null, commandType, priority, title, null, label);
   }

   public final String getHint() {
      return this.hint;
   }

   public final String getHelp() {
      return this.help;
   }

   public final String getTitle() {
      return this.title;
   }
}
