/*
 * Shows a centred window with a status label and a 0 to 100 progress bar; once the first image
 * arrives, a panel above them cycles through every image added. Closing the window reaches the
 * given Main's window handler. Hiding the window through close also stops the image cycling, since
 * that thread loops only while the frame is visible.
 */
package gardarex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Progress window with a status note, a progress bar and an optional rotating
 * image display
 */
class CustomProgress{

  JFrame frame;
  JPanel panel;
  JPanel imagePanel;
  JProgressBar progressBar;
  JLabel textField;
  Dimension screenSize;
  /**
   * Shared between addImage and the rotation thread; images added after the first are picked up on
   * a later cycle.
   */
  final ArrayList<Image> imageList = new ArrayList<>();

  public CustomProgress(String frameName, String note, Main main) {
    frame = new JFrame(frameName);
    frame.addWindowListener(main);
    frame.setLayout(new BorderLayout());
    progressBar = new JProgressBar(0,100);
    progressBar.setValue(0);
    progressBar.setStringPainted(true);
    textField = new JLabel(note);
    imagePanel = new JPanel();
    frame.add(textField, BorderLayout.CENTER);
    frame.add(progressBar, BorderLayout.SOUTH);
    frame.pack();
    screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres the packed frame; on a 1920 pixel wide screen a 300 pixel frame gets x = (1920 -
    // 300) / 2 = 810.
    frame.setLocation(
            (screenSize.width - frame.getWidth()) / 2,
            (screenSize.height - frame.getHeight()) / 2);
    frame.setVisible(true);
  }

  public void setNote(String msg){
    textField.setText(msg);
  }

  public void setProgress(int val) {
    progressBar.setValue(val);
  }

  public void close(){
    frame.setVisible(false);
  }

  public void addImage(BufferedImage i){
    imageList.add(i);
    // Only the first image sizes the panel, attaches it, re-centres the frame and starts the
    // thread; later calls just append to the list.
    if(imageList.size()==1){
      //Set imagePanel dimensions
      Dimension size = new Dimension(i.getWidth(),i.getHeight());
      imagePanel.setMinimumSize(size);
      imagePanel.setPreferredSize(size);
      Main.log("Image Dimensions: "+i.getWidth()+"x"+i.getHeight());
      //Add panel to screen
      frame.add(imagePanel, BorderLayout.NORTH);
      frame.pack();
      frame.setLocation(
            (screenSize.width - frame.getWidth()) / 2,
            (screenSize.height - frame.getHeight()) / 2);
      //Prepare and begin image rotation thread
      final Graphics g = imagePanel.getGraphics();
      i.getRaster();
      new Thread() {
        int count = 0;
        public void run() {
          try {Thread.sleep(100);
          } catch (InterruptedException ex) {}
          // Draws one image every four seconds, resetting count to 0 once it passes the end, so
          // with three images the order is 0, 1, 2, 0, 1.
          while (frame.isVisible()) {
            try {
            if(count>=imageList.size())
              count = 0;
            g.drawImage(imageList.get(count++), 0, 0, null);
            Thread.sleep(4000);
            } catch (InterruptedException ex) {
              Main.log("Strange Error: Sleep thread awoken for Image rotation");
            }
          }
        }
      }.start();
    }
  }

}
