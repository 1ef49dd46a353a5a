/*
 * Modal dialog that asks for a positive seller number to unlock. showDialog builds the components,
 * lays them out, packs and centres the dialog over its parent, then blocks until the dialog is
 * disposed. OK closes it only when getNumber yields a positive integer. ESC, the Cancel button and
 * closing the window all go through onCancel, which sets wasCanceled. After showDialog returns,
 * the caller can read wasCanceled and getNumber, which parses the text field again on every call.
 */
package de.lorrevik.offlinecr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import info.clearthought.layout.TableLayout;

public class NewNumberDialog extends JDialog implements ActionListener
{
  JButton btnOk;
  JButton btnCancel;
  /**
   * Stays false when the dialog closes through a valid OK; onCancel is the only place that sets
   * it.
   */
  boolean wasCanceled = false;
  JTextField tfNumber;
  JPanel pMain;

  public NewNumberDialog(JFrame parent)
  {
    super(parent, "Neue Verk\u00e4ufer-Nummer zulassen");
  }

  public void showDialog()
  {
    // Modality makes setVisible below block until onOK or onCancel disposes the dialog.
    setModal(true);
    // Must run before initLayout, which adds btnOk, btnCancel and tfNumber and so needs these
    // fields set.
    initComponents();
    initLayout();
    pack();
    // Centring uses the size computed by pack, so it has to follow it.
    center();
    setVisible(true);
  }

  public void center()
  {
    Rectangle pr = getParent().getBounds();
    Dimension size = getSize();
    // Example: parent at x=100 with width 800 and a dialog 300 wide gives xpos = 100 + 400 - 150 =
    // 350; ypos is worked out the same way.
    int xpos = pr.x + pr.width/2 - size.width/2;
    int ypos = pr.y + pr.height/2 - size.height/2;
    setBounds(new Rectangle( xpos, ypos, size.width, size.height ));
  }

  public void initComponents()
  {
    // Behandlung ESC
    KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    getRootPane().registerKeyboardAction(e -> onCancel(), keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
    // Closing the window takes that path as well.
    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        onCancel();
      }
    });

    btnOk = new JButton("OK");
    btnOk.addActionListener(this);
    // Pressing Enter anywhere in the dialog triggers OK.
    getRootPane().setDefaultButton(btnOk);

    btnCancel = new JButton("Abbrechen");
    btnCancel.addActionListener(this);

    // The four columns only set the preferred width; the field does not restrict what can be
    // typed.
    tfNumber = new JTextField(4);
  }

  public void initLayout()
  {
    double sizeTable[][] = {
      { TableLayout.PREFERRED, 8, TableLayout.PREFERRED, 
                               TableLayout.FILL }, // Columns
      { TableLayout.PREFERRED, 4, TableLayout.PREFERRED,
                               8, TableLayout.PREFERRED }  // Rows
    };
    pMain = new JPanel(new TableLayout(sizeTable));

    pMain.setBorder(new EmptyBorder(20, 20, 20, 20));

    int row = 0;
    // The constraint "0,0,3,0" spans the label over all four columns of row 0.
    pMain.add(new JLabel("Eine neue (nicht vergebene) Verk\u00e4ufer-Nummer freischalten."), "0,"+row+",3,"+row); 
    row+=2;
    pMain.add(new JLabel("Das Kassieren f\u00fcr diese Verk\u00e4ufer-Nummer erlauben."), "0,"+row+",3,"+row); 
    // The number row is row 4; rows 1 and 3 are the gaps.
    row+=2;
    pMain.add(new JLabel("Nummer:"), "0,"+row);
    pMain.add(tfNumber, "2,"+row);

    getContentPane().add(pMain,BorderLayout.CENTER);

    JPanel buttonPanel = new JPanel();
    buttonPanel.add(btnOk);
    buttonPanel.add(btnCancel);
    getContentPane().add(buttonPanel,BorderLayout.SOUTH);

    this.pack();
  }

  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == btnCancel)
    {
      onCancel();
    } else if (e.getSource() == btnOk)
    {
      onOK();
    }
  }
  public void onCancel()
  {
    // ESC, the cancel button and the window's close button set this flag.
    wasCanceled = true;
    dispose();
  }
  public void onOK()
  {
    // Empty, non-numeric, zero or negative input all give null, so the dialog stays open and focus
    // returns to the field.
    if (getNumber() == null)
    {
      JOptionPane.showMessageDialog(this, "Bitte die freizuschaltende Nummer eingeben",
                                    "Neue Verk\u00e4ufer-Nummer", JOptionPane.ERROR_MESSAGE);
      tfNumber.requestFocus();
    } else
    {
      // Closes with wasCanceled still false.
      dispose();
    }
    
  }

  public boolean wasCanceled()
  {
    return wasCanceled;
  }

  /**
   * Liefert die eingegebene Verk\u00e4ufer-Nummer oder null,
   * falls keine g\u00fcltige (positive) Eingabe gemacht wurde.
   */
  public Integer getNumber()
  {
    String number = tfNumber.getText();
    if (number == null || number.length() == 0)
    {
      return null;
    }
    try {
      // "12" gives 12; "0" and "-3" parse but fail the check; "1a", " 12" and values beyond int
      // range throw and end in null.
      Integer ret = new Integer(number);
      if (ret.intValue() > 0)
      {
        return ret;
      }
    } catch (Exception e) {}
    return null;
  }

}
