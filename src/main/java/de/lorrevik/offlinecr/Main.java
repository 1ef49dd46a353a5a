/*
 * Starts the application: shows the main frame, then runs login and auto-open.
 */
package de.lorrevik.offlinecr;

public class Main
{
  public static void main(String[] args)
  {
    MainFrame mainFrame = new MainFrame();
    mainFrame.init();
    mainFrame.setVisible(true);
    mainFrame.login();
    mainFrame.autoOpen();
  }
}
