/*
 * Downloads an update zip and unpacks it into the program folder and its extensions folder,
 * keeping backups and a log in a timestamped archive folder. Each change is recorded in undoList
 * as it happens, so rollBack can replay the entries newest first to restore the earlier state.
 * Both a failure in the constructor and a window close handled by windowClosing end in rollBack.
 */
package gardarex;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

/**
 * Updater class which is responsible for the majority of MotelMates update
 * logic
 *
 */
public class Main extends WindowAdapter {

  static File logFile;
  static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss");
  /**
   * Written on the Swing event thread by windowClosing and read by the update loop on the thread
   * running the constructor.
   */
  volatile boolean userCancel = false;
  List<Undo> undoList;
  /**
   * Kept as a field so windowClosing can close it, which makes the constructor's current or next
   * read throw and leave the loop.
   */
  volatile ZipInputStream zipStream;

  /**
   * Displays an error dialog to the user and terminates the program
   *
   * @param message - The message to display to the user
   */
  protected static void errorDialog(String type, String message) {
    JOptionPane.showMessageDialog(null, message, "MotelMate: "+type, JOptionPane.ERROR_MESSAGE);
    System.exit(0);
  }

  /**
   * Method which logs messages pertaining to the update and rollback process into
   * a log file in the MMUpdateArchive folder
   */
  static final void log(String msg) {
    FileWriter fw = null;
    try {
      // Append mode, reopened per message; a null logFile throws NullPointerException here, which
      // is not caught, so callers test logFile where it may be unset.
      fw = new FileWriter(logFile, true);
      fw.write(dateFormat.format(new Date()) + ": " + msg + "\r\n");
    } catch (IOException ex) {
    } finally{
      try {if(fw!=null) fw.close();} catch (IOException ex) {}
    }
  }

  /**
   * Main method
   */
  public static void main(String[] args) {
    // With fewer than three arguments, the roots and zip address are picked by the file separator:
    // "/" means the file system root, anything else C:\.
    if(args.length<3){
      String separator = System.getProperty("file.separator");
      String l,u;
      if(separator.equals("/")){
        //OS X
        l="/";
        u="http://updates.example/downloads/UpdateMac.zip";
      }else{
        //Windows
        l="C:\\";
        u="http://updates.example/downloads/UpdateWin.zip";
      }
      new Main(l+"MotelMate",
              l+"MotelMate"+separator+"Extensions",
              u);
    }else
      new Main(args[0],args[1],args[2]);
  }

  /**
   * Where the program is initialized and update procedures take place
   */
  public Main(String motelMateFolderLocation,
            String extensionFolderLocation,
            String updateZipURL) {
    Object[] options = {"Start Update", "Do Not Update"};
    int n = JOptionPane.showOptionDialog(null,
            "Please Wait For MotelMate To Quit before clicking the buttons below",
            "MotelMate: Update System",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[0]);
    if (n != 0)//"Do Not Update" or the dialog closed
      errorDialog("Update Cancelled", "Update will now close");
    CustomProgress progressMonitor = new CustomProgress("MotelMate Update", "Connecting", this);
    undoList = new ArrayList<>();
    try {
      URLConnection connection = (new URL(updateZipURL)).openConnection();
      int downloadSize = connection.getContentLength();
      // The counting stream sits under the buffer and the zip reader, so its total counts
      // compressed bytes received, comparable with the content length.
      MyStream myStream = new MyStream(connection.getInputStream());
      BufferedInputStream in = new BufferedInputStream(myStream);
      zipStream = new ZipInputStream(in);
      File motelMateFolder = new File(motelMateFolderLocation);
      File extensionFolder = new File(extensionFolderLocation);
      File updateFolder = new File(motelMateFolder.getParent(), "MMUpdateArchive");
      if (!updateFolder.exists())
        updateFolder.mkdir();
      updateFolder = new File(updateFolder, dateFormat.format(new Date()));
      if (!updateFolder.mkdirs())
        errorDialog("Folder Creation Error", "Could not create MMUpdateArchive Folder");
      logFile = new File(updateFolder, "log.txt");
      if (!motelMateFolder.exists()) {
        log("MotelMate folder does not exist: Creating");
        if (!motelMateFolder.mkdirs())
          errorDialog("Folder Creation Error", "Could not create MotelMate Folder");
      }
      progressMonitor.setNote("Downloading and Installing");
      log("Downloading " + updateZipURL + " and installing into " + motelMateFolderLocation);
      ZipEntry entry;
      while ((entry = zipStream.getNextEntry()) != null) {
        if (userCancel)//closed while connecting
          return;
        String eName = entry.getName();
        if (eName.startsWith("__MACOSX") || eName.contains("._") || eName.endsWith(".DS_Store"))
          continue;
        File folder = motelMateFolder;
        File uFolder = updateFolder;
        File extensionsUpdateFolder = new File(updateFolder, "Extensions");
        // Entries under Extensions install into the extensions folder, with backups kept in an
        // Extensions subfolder of the archive; folders made here get Delete entries.
        if (eName.startsWith("Extensions")) {
          if (!extensionsUpdateFolder.exists()) {
            log("Creating Extensions Folder inside MMUpdateArchive Folder");
            extensionsUpdateFolder.mkdir();
            undoList.add(new Delete(extensionsUpdateFolder));
          }
          if (!extensionFolder.exists()) {
            log("Creating Extensions Folder inside MotelMate Folder");
            extensionFolder.mkdir();
            undoList.add(new Delete(extensionFolder));
          }
          folder = extensionFolder;
          uFolder = extensionsUpdateFolder;
          // Removes the 11 characters of "Extensions/", so "Extensions/a.jar" becomes "a.jar".
          eName = eName.substring(11);//Strip Extensions folder
        }
        // Rejects entries whose resolved path leaves the target folder, such as "../x"; the
        // exception rolls back everything done so far.
        if (!new File(folder, eName).toPath().toAbsolutePath().normalize()
                .startsWith(folder.toPath().toAbsolutePath().normalize()))
          throw new Exception("Zip entry outside its install folder: " + entry.getName());
        if (entry.isDirectory()) {
          // Folders under _Pictures are not created; non-image files inside them still get their
          // parents made below.
          if (eName.startsWith("_Pictures"))
            continue;
          File dir = new File(folder, eName);
          if (!dir.exists()) {
            dir.mkdir();
            undoList.add(new Delete(dir));
          }
        } else { //File
          if (eName.startsWith("_Pictures") && (eName.endsWith(".jpg") || eName.endsWith(".png") || eName.endsWith(".gif"))) {
            //Image
            try {
              log("Adding Image For Display: " + eName);
              // ImageIO.read consumes the current entry; any failure is only logged, so a bad
              // image does not abort the update.
              progressMonitor.addImage(ImageIO.read(zipStream));
            } catch (Exception e) {
              log("Incompatible Image File: " + eName);
            }
          } else { //Usual File
            log("Found compressed file: " + eName);
            File f = new File(folder, eName);
            if (!f.getParentFile().exists()) { //parent folder doesn't exist
              log("Parent folder(s) doesn't exist - creating");
              int at = undoList.size();
              // Inserting every missing ancestor at the same index puts the shallowest first, so
              // reverse-order rollback removes the deepest folder first; missing a/b gives [Delete
              // a, Delete b].
              for (File p = f.getParentFile(); !p.exists(); p = p.getParentFile())
                undoList.add(at, new Delete(p));//deepest folder undone first
              f.getParentFile().mkdirs();
            } else if (f.exists()) { //The file already exists - Move into updateFolder
              log("File already exists - Preparing to move old file into updateFolder");
              File b = new File(uFolder, eName);
              if (!b.getParentFile().exists()) { //backup folder doesn't exist
                log("Respective updateFolder path doesn't exist - creating");
                b.getParentFile().mkdirs();
                undoList.add(new Delete(b.getParentFile()));
              }
              log("Moving file: " + f.getAbsolutePath() + " to: " + b.getAbsolutePath());
              // The old file is kept in the archive for rollback; if the move fails, nothing is
              // overwritten and earlier steps are rolled back.
              if (!f.renameTo(b)) {//Move Unsuccessful
                throw new Exception("Could not move File: "
                        + f.getAbsolutePath() + " to " + b.getAbsolutePath());
              }
              f = new File(folder, eName);
              // Added before the new file's Delete, so rollback first deletes the new file and
              // then moves the old one back into the freed path.
              undoList.add(new Move(new File(uFolder, eName), new File(folder, eName)));
            }//now safe to save compressed file
            log("Saving compressed file: " + f.getAbsolutePath());
            FileOutputStream output = new FileOutputStream(f);
            int len = 0;
            byte[] buffer = new byte[4096];
            // Registered before writing so a partly written file is removed on failure; the
            // finally block closes the output even on a cancel return.
            undoList.add(new Delete(f));
            try {
              while ((len = zipStream.read(buffer)) > 0) {
                if (userCancel)
                  return;
                output.write(buffer, 0, len);
                // Percentage downloaded so far, e.g. 512000 of 2048000 bytes gives 25.
                progressMonitor.setProgress((int) (myStream.getTotalBytes() * 100 / downloadSize));
              }
            } finally {
              output.close();
            }
            // An empty result is removed along with its Delete entry, still last in the list since
            // nothing was added after it.
            if (f.length() == 0) {
              f.delete();
              undoList.remove(undoList.size() - 1);
            } else if (f.getAbsolutePath().contains("Contents/MacOS/")) {
              // Files inside an app bundle's Contents/MacOS folder are made executable for all
              // users.
              f.setExecutable(true, false);
            }
          }
        }
      }
      progressMonitor.close();
      log("Update finished");
      JOptionPane.showMessageDialog(null, "Update Successful",
              "MotelMate: Update Successful", JOptionPane.INFORMATION_MESSAGE);
      System.exit(0);
    } catch (Exception ex) {
      // After a cancel, windowClosing has already rolled back and exits, so this path stays
      // silent.
      if (userCancel)
        return;
      ex.printStackTrace();
      try {
        if (logFile != null)
          log("ERROR: " + ex.getMessage());
        progressMonitor.setProgress(0);
        progressMonitor.setNote("Rolling Back");
        rollBack();
        progressMonitor.close();
        errorDialog("Update Failed", "An error occurred during update, "
                + "your MotelMate has been left unchanged.\nPlease contact MotelMate Support on 0800 000 000.\n"
                + "The error was:\n" + ex.getMessage());
      } catch (Exception e) {
        if (logFile != null)
          log("Critical Error");
        errorDialog("Critical Error", "Please contact MotelMate Support on 0800 000 000.  Update Failed: "
                + ex.getMessage() + "  Rollback Failed: " + e.getMessage());
      }
    }
  }

  /**
   * Method which executes each undo command, thus restoring the state of the
   * users computer to the state before the update process began.
   */
  protected void rollBack() {
    int size = undoList.size();
    // Newest first, so files are deleted or restored before the folders created for them are
    // removed.
    for (int x = size - 1; x > -1; x--)
      undoList.get(x).execute();
  }

  /**
   * Cancels the update when the user closes the progress window, rolls back
   * the changes made so far and exits.
   */
  @Override
  public void windowClosing(WindowEvent e) {
    // Set before the stream is closed so the resulting read failure in the update loop is treated
    // as a cancel rather than an error.
    userCancel = true;
    try {
      if (zipStream != null)
        zipStream.close();
    } catch (IOException ex) {
    }
    if (logFile != null)
      log("User Cancelled Install");
    rollBack();
    e.getWindow().setVisible(false);
    errorDialog("Update Aborted", "User cancelled during update, "
            + "your MotelMate has been left unchanged.\n");
  }

}
