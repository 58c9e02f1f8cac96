/*
 * Rollback step that renames a backed-up file back to its original path, logging rather than
 * throwing when the rename fails.
 */
package gardarex;

import java.io.File;

/**
 * Undo command which moves a file
 *
 */
class Move implements Undo {

  private File from;
  private File to;

  public Move(File from, File to) {
    this.from = from;
    this.to = to;
  }

  public void execute() {
    Main.log("Rollback: Moving " + from.getAbsolutePath() + " to " + to.getAbsolutePath());
    if (!from.renameTo(to)) {
      Main.log("Error: Move Failed");
    }
  }

}
