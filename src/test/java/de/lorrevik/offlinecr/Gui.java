package de.lorrevik.offlinecr;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the till as a user does: jobs run on the event thread, and each modal dialog they open is
 * answered in turn from the test thread.
 */
final class Gui
{
  static final File BASE = new File(System.getProperty("basedir", "."));
  static final File WORK = new File(System.getenv("ProgramData"), "lorrevik");
  /** Texts of the message dialogs and file names of the file choosers answered so far. */
  static final List<String> shown = new ArrayList<>();
  static long lastKey = 0;

  static void reset() throws Exception
  {
    for (Window w : Window.getWindows())
    {
      SwingUtilities.invokeAndWait(w::dispose);
    }
    shown.clear();
    if (WORK.exists())
    {
      Files.walk(WORK.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
    }
  }

  /** Starts the till through Main, answering the dialogs it opens, "Kürzel eintragen" first. */
  @SafeVarargs
  static MainFrame start(Consumer<Window>... answers) throws Exception
  {
    CountDownLatch done = new CountDownLatch(1);
    new Thread(() -> {
      Main.main(new String[0]);
      done.countDown();
    }).start();
    answer(done, List.of(answers));
    for (Frame f : Frame.getFrames())
    {
      if (f instanceof MainFrame && f.isDisplayable())
      {
        return (MainFrame)f;
      }
    }
    throw new AssertionError("kein Hauptfenster");
  }

  /** Runs job as a menu click does and answers the dialogs it opens. */
  @SafeVarargs
  static void run(Runnable job, Consumer<Window>... answers) throws Exception
  {
    CountDownLatch done = new CountDownLatch(1);
    SwingUtilities.invokeLater(() -> {
      try
      {
        job.run();
      } finally
      {
        done.countDown();
      }
    });
    answer(done, List.of(answers));
  }

  static void answer(CountDownLatch done, List<Consumer<Window>> answers) throws Exception
  {
    Window last = null;
    for (Consumer<Window> a : answers)
    {
      Window w = topDialog(last);
      SwingUtilities.invokeLater(() -> a.accept(w));
      last = w;
    }
    assertTrue(done.await(20, TimeUnit.SECONDS), () -> "Aufgabe endet nicht, offen: " + List.of(Window.getWindows()));
  }

  /** Waits for the showing dialog that owns no showing window, other than the one answered last. */
  static Window topDialog(Window last) throws Exception
  {
    for (int i = 0; i < 1000; ++i)
    {
      for (Window w : Window.getWindows())
      {
        if (w instanceof JDialog && w.isShowing() && w != last
            && List.of(w.getOwnedWindows()).stream().noneMatch(Window::isShowing))
        {
          return w;
        }
      }
      Thread.sleep(20);
    }
    return fail("kein Dialog: " + List.of(Window.getWindows()));
  }

  /** The first component in the tree of c of that type that passes test. */
  static <T> T find(Component c, Class<T> type, Predicate<T> test)
  {
    if (type.isInstance(c) && test.test(type.cast(c)))
    {
      return type.cast(c);
    }
    if (c instanceof Container)
    {
      for (Component child : ((Container)c).getComponents())
      {
        T t = find(child, type, test);
        if (t != null)
        {
          return t;
        }
      }
    }
    return null;
  }

  static <T> T find(Component c, Class<T> type)
  {
    return find(c, type, t -> true);
  }

  static AbstractButton button(Component c, String text)
  {
    return find(c, AbstractButton.class, b -> text.equals(b.getText()));
  }

  /** Notes the message of the dialog and clicks its button with that text. */
  static Consumer<Window> click(String text)
  {
    return w -> {
      JOptionPane pane = find(w, JOptionPane.class);
      if (pane != null)
      {
        shown.add(String.valueOf(pane.getMessage()));
      }
      button(w, text).doClick();
    };
  }

  static Consumer<Window> login(String ident)
  {
    return w -> {
      ((LoginDialog)w).tfInitials.setText(ident);
      ((LoginDialog)w).btnOk.doClick();
    };
  }

  /** Notes the file name the chooser offers, then picks file, or cancels with null. */
  static Consumer<Window> choose(File file)
  {
    return w -> {
      JFileChooser chooser = find(w, JFileChooser.class);
      File offered = chooser.getSelectedFile();
      shown.add(offered == null ? "" : offered.getName());
      if (file == null)
      {
        chooser.cancelSelection();
      } else
      {
        chooser.setSelectedFile(file);
        chooser.approveSelection();
      }
    };
  }

  /** Closes the dialog with the window's close button. */
  static void close(Window w)
  {
    w.dispatchEvent(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_CLOSING));
  }

  /** Presses a key on a component of the frame. */
  static void key(Component c, int keyCode) throws Exception
  {
    lastKey = Math.max(System.currentTimeMillis(), lastKey + 200);
    SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
        new KeyEvent(c, KeyEvent.KEY_PRESSED, lastKey, 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
  }

  /** Types number, item and price into the input line and presses Enter in the price field. */
  static void book(MainFrame f, String number, String item, String price) throws Exception
  {
    SwingUtilities.invokeAndWait(() -> {
      f.tfNumber.setText(number);
      f.tfItemNum.setText(item);
      f.tfPrice.setText(price);
    });
    key(f.tfPrice, KeyEvent.VK_ENTER);
  }

  static File example()
  {
    return new File(BASE, "example/Sommerbasar.ubo");
  }

  /** The example event with another date, written to file. */
  static File exampleOn(java.time.LocalDate date, File file) throws Exception
  {
    String xml = Files.readString(example().toPath(), StandardCharsets.UTF_8);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), xml.replace("date=\"2026-06-13\"", "date=\"" + date + "\""), StandardCharsets.UTF_8);
    return file;
  }

  static String read(File file) throws Exception
  {
    return Files.readString(file.toPath(), StandardCharsets.UTF_8);
  }

  /** A click on the menu item with that text. */
  static Runnable menu(MainFrame f, String text)
  {
    return () -> {
      for (int i = 0; i < f.getJMenuBar().getMenuCount(); ++i)
      {
        javax.swing.JMenu m = f.getJMenuBar().getMenu(i);
        AbstractButton item = m == null ? null : button(m.getPopupMenu(), text);
        if (item != null)
        {
          item.doClick(0);
          return;
        }
      }
      fail("kein Menüpunkt " + text);
    };
  }

  /** Reads the example event into a started till. */
  static void readExample(MainFrame f) throws Exception
  {
    run(menu(f, "Basar-Datei einlesen ..."), choose(example()), click("OK"));
  }
}
