/*
 * Rollback step removing one file or folder; a folder is removed only if already empty.
 */
package gardarex;

import java.io.File;

/**
 * Undo command which deletes a file
 *
 */
class Delete implements Undo{

  private File delete;

  public Delete(File delete){
    this.delete = delete;
  }

  @Override
  public void execute() {
    Main.log("Rollback: Deleting "+delete.getAbsolutePath());
    if(!delete.delete())
      Main.log("Error: Delete Failed");
  }

}
