/*
 * Runs the main cash-desk window in Swing. The cashier types a seller number, an item number and
 * an optional price; each line is checked, looked up in a BookModel and added to its shopping
 * cart, and cashing out books the whole cart into that model's journal. Key presses, button clicks
 * and menu actions all lead into a few handle* methods, which read the shared input fields, change
 * bookModel, then reset the fields and move the focus. Every change to bookModel reaches
 * tableChanged and the listening menu actions, which recompute the sum and update which actions
 * are enabled. Event data come from an XML file or an HTTP download and are copied into a
 * per-event folder under the base working directory; the journal can be exported to a file or
 * posted back to the server. init must run first, because it creates the components that all other
 * methods use.
 */
package de.lorrevik.offlinecr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import info.clearthought.layout.TableLayout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Hauptfenster der Computer-Kasse.
 *
 */
public class MainFrame extends JFrame implements KeyListener, TableModelListener, DocumentListener, ActionListener, ListSelectionListener
{

    /**
     * Maximaler Preis, der gebucht werden darf.
     */
    public static final BigDecimal MAX_PRICE = new BigDecimal( 200 ).setScale( 2, RoundingMode.HALF_DOWN );
    /**
     * Passwort für Download von Test-Files
     */
    public static final String TEST_PW = "TEST-PASSWORT";
    /**
     * Versions-Nummer
     */
    public static final String VERSION_NR = "2022.1.2";

    /**
     * Root panel holding all controls; enableFields hides it while no journal is open, so nothing
     * can be entered or booked until bookModel is open.
     */
    protected JPanel pMain;
    /**
     * Status line whose color is set per message: red for errors and notices, blue for booking
     * results and price prompts.
     */
    protected JLabel lblMessage;
    /**
     * Shows the checksum of the last entry that was found, in large blue type.
     */
    protected JLabel lblChecksum;
    protected JLabel lblLastPrice;
    /**
     * Seller number field; it also accepts the combined form "seller/item", which handleItemLine
     * splits into this field and tfItemNum.
     */
    protected JTextField tfNumber;
    protected JTextField tfItemNum;
    protected JTextField tfPrice;
    protected JButton btnBookItem;
    protected JTextField tfSum;
    protected JTextField tfGiven;
    protected JTextField tfReturn;
    protected JLabel lblCountItems;
    protected JButton btnCash;
    protected JTable tblEntries;

    protected JButton btnRemoveCartEntry;
    protected JButton btnEditCartEntryPrice;

    /**
     * Default-locale formatter fixed to exactly two fraction digits; every price shown and every
     * normalized price field goes through it.
     */
    protected NumberFormat numFormat;
    /**
     * Original background and border of tfPrice, saved in initComponents so the red "enter a
     * price" highlight can be undone.
     */
    protected Color colorPriceBG;
    protected Border borderPriceBG;

    /**
     * Cashier initials set by login; passed on when journals are opened in readDocument and
     * findModels.
     */
    String ident;
    /**
     * Folder that holds one subfolder per event date; initBaseWorkingDir sets it before anything
     * is loaded or stored.
     */
    File baseWorkingDir;
    /**
     * The single model shown in the table; other models are built separately and copied into it
     * with open(BookModel).
     */
    protected BookModel bookModel = new BookModel();
    /**
     * Event time in milliseconds of the last Enter accepted in the input fields; keyPressed
     * ignores input-field keys that come within 100 ms of it.
     */
    protected long lastEnterTS = 0;

    /**
     * Menu checkboxes read by soundEnabled; warning beeps start switched on, success beeps start
     * switched off.
     */
    protected JCheckBoxMenuItem soundWarning;
    protected JCheckBoxMenuItem soundOk;

    // ==================================================================================================================
    // Methods

    /**
     * Fenster initialisieren
     */
    public void init()
    {
        // Fixing both minimum and maximum fraction digits at two makes 3.5 show as 3.50 and 3.456
        // as 3.46, with the default locale's separators.
        numFormat = NumberFormat.getInstance();
        numFormat.setMinimumFractionDigits( 2 );
        numFormat.setMaximumFractionDigits( 2 );

        // The icon is looked up at the classpath root first, then relative to this class's
        // package; if neither exists, the default icon stays.
        URL u = this.getClass().getResource( "/icon.png" );
        if(u == null)
            u = this.getClass().getResource( "resources/icon.png" );
        if(u != null)
        {
            ImageIcon icon = new ImageIcon( u );
            super.setIconImage( icon.getImage() );
        }

        try
        {
            // The base folder must exist before event data can be stored, so a failure here shows
            // the error and ends the program with status 1.
            initBaseWorkingDir();
        }
        catch (Exception ex)
        {
            showErrorDialog( ex, "Fehler beim Initialisieren" );
            System.exit( 1 );
        }

        // Closing the window is routed through onClose, which asks before an open cart is
        // discarded; with any other default close operation, the window would close without that
        // check.
        setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
        addWindowListener(
                new WindowAdapter()
                {
                    @Override
                    public void windowClosing( WindowEvent e )
                    {
                        super.windowClosing( e );
                        onClose();
                    }
                } );
        // initLayout places the components that initComponents creates, so it must come after it,
        // and pack needs all of them in place.
        initMenu();
        initComponents();
        initLayout();

        pack();
        // The window gets half the screen width, starts a quarter of the width in from the left
        // and is centered vertically at its packed height; for example, a 1920x1080 screen and a
        // packed height of 700 give x=480, y=190 and a width of 960.
        Dimension dim = getToolkit().getScreenSize();
        Dimension d = getSize();
        int x = dim.width / 4;
        int y = dim.height / 2 - d.height / 2;
        setBounds( new Rectangle( x, y, dim.width / 2, d.height ) );

        // Hides the input panel until a journal is open and sets the title to match the model.
        enableFields();
    }

    /**
     * Komponenten initialisieren
     */
    void initComponents()
    {
        // These keys set the Yes/No button texts for every JOptionPane in the program, including
        // the overwrite and close confirmations.
        UIManager.put( "OptionPane.yesButtonText", "Ja" );
        UIManager.put( "OptionPane.noButtonText", "Nein" );

        lblMessage = new JLabel( " " );
        lblMessage.setFont( lblMessage.getFont().deriveFont( Font.BOLD, 16 ) );
        lblMessage.setForeground( Color.RED );
        lblChecksum = new JLabel( " " );
        lblChecksum.setFont( lblChecksum.getFont().deriveFont( Font.BOLD, 32 ) );
        lblChecksum.setForeground( Color.BLUE );
        lblLastPrice = new JLabel( " " );
        // Derived from lblChecksum's font, so it is bold at 16 points regardless of its own
        // starting font.
        lblLastPrice.setFont( lblChecksum.getFont().deriveFont( Font.BOLD, 16 ) );
        lblLastPrice.setForeground( new Color( 0, 127, 0 ) );
        tfNumber = new JTextField( 6 );
        // Each input field uses a NumberDocument and sends its key presses to keyPressed, which
        // drives booking and navigation.
        tfNumber.setDocument( new NumberDocument( 6, false, true ) );
        tfNumber.addKeyListener( this );
        tfItemNum = new JTextField( 6 );
        tfItemNum.setDocument( new NumberDocument( 6, false, false ) );
        tfItemNum.addKeyListener( this );
        tfPrice = new JTextField( 6 );
        tfPrice.setDocument( new NumberDocument( 8, true, false ) );
        tfPrice.setHorizontalAlignment( SwingConstants.RIGHT );
        tfPrice.addKeyListener( this );
        // Captured right after tfPrice is created, before any tinting, so the later reset restores
        // the look-and-feel defaults.
        colorPriceBG = tfPrice.getBackground();
        borderPriceBG = tfPrice.getBorder();
        btnBookItem = new JButton( "in den Warenkorb" );
        btnBookItem.setMnemonic( KeyEvent.VK_W );
        btnBookItem.addActionListener( this );

        tfSum = new JTextField( 6 );
        tfSum.setEditable( false );
        tfSum.setFont( tfSum.getFont().deriveFont( Font.BOLD, 16 ) );
        tfSum.setHorizontalAlignment( SwingConstants.RIGHT );
        tfSum.setForeground( new Color( 0, 127, 0 ) );
        tfGiven = new JTextField( 6 );
        tfGiven.setFont( tfGiven.getFont().deriveFont( Font.BOLD, 16 ) );
        tfGiven.setDocument( new NumberDocument( 8, true, false ) );
        tfGiven.setHorizontalAlignment( SwingConstants.RIGHT );
        // Listening on the document rather than on keys recomputes the change after every edit of
        // the amount given, including paste and deletion.
        tfGiven.getDocument().addDocumentListener( this );
        tfGiven.addKeyListener( this );
        tfReturn = new JTextField( 6 );
        tfReturn.setEditable( false );
        tfReturn.setFont( tfReturn.getFont().deriveFont( Font.BOLD, 16 ) );
        tfReturn.setHorizontalAlignment( SwingConstants.RIGHT );
        lblCountItems = new JLabel();
        lblCountItems.setFont( lblCountItems.getFont().deriveFont( Font.BOLD, 18 ) );
        lblCountItems.setForeground( Color.BLUE );
        btnCash = new JButton( "Kassieren" );
        btnCash.setMnemonic( KeyEvent.VK_A );
        btnCash.addActionListener( this );

        // The table shows bookModel directly; selecting a row shows the edit and remove buttons
        // through valueChanged.
        tblEntries = new JTable( bookModel );
        tblEntries.getSelectionModel().addListSelectionListener( this );
        tblEntries.addKeyListener( this );
        Font newFont = tblEntries.getFont().deriveFont( 14f );
        tblEntries.setFont( newFont );
        // Row height is scaled up for the larger font, for example 16 px becomes 24 px; the int
        // cast drops any fraction.
        tblEntries.setRowHeight( (int) (tblEntries.getRowHeight() * 1.5) );

        // Both cart buttons start hidden because no row is selected yet.
        btnRemoveCartEntry = new JButton( "Entfernen" );
        btnRemoveCartEntry.setMnemonic( KeyEvent.VK_S );
        btnRemoveCartEntry.setVisible( false );
        btnRemoveCartEntry.addActionListener( this );
        btnEditCartEntryPrice = new JButton( "Preis ändern" );
        btnEditCartEntryPrice.setMnemonic( KeyEvent.VK_P );
        btnEditCartEntryPrice.setVisible( false );
        btnEditCartEntryPrice.addActionListener( this );

        // Spalte 3: Bezeichnung, Spalte 4: Prüfziffer, Spalte 5: Preis
        TableColumn tcolName = tblEntries.getColumnModel().getColumn( 3 );
        // Widens the name column to at least 400 px but keeps a larger preferred width if the
        // column already has one.
        if(tcolName.getPreferredWidth() < 400)
            tcolName.setPreferredWidth( 400 );
        TableColumn tcolCS = tblEntries.getColumnModel().getColumn( 4 );
        // getCellRenderer returns null while the column uses the table's default renderer for its
        // class, so a DefaultTableCellRenderer is installed to get an object whose alignment can
        // be set.
        TableCellRenderer tcrCS = tcolCS.getCellRenderer();
        if(tcrCS == null)
        {
            tcrCS = new DefaultTableCellRenderer();
            tcolCS.setCellRenderer( tcrCS );
        }
        // DefaultTableCellRenderer extends JLabel, so this branch applies to the renderer
        // installed above; a custom renderer that is not a label is left unchanged.
        if(tcrCS instanceof JLabel)
            ((JLabel) tcrCS).setHorizontalAlignment( SwingConstants.CENTER );

        TableColumn tcolPrice = tblEntries.getColumnModel().getColumn( 5 );
        TableCellRenderer tcrPrice = tcolPrice.getCellRenderer();
        if(tcrPrice == null)
        {
            tcrPrice = new DefaultTableCellRenderer();
            tcolPrice.setCellRenderer( tcrPrice );
        }
        if(tcrPrice instanceof JLabel)
        {
            JLabel lblRenderer = (JLabel) tcrPrice;
            lblRenderer.setHorizontalAlignment( SwingConstants.RIGHT );
            // On a DefaultTableCellRenderer, setForeground sets the color of unselected cells
            // only; selected cells keep the table's selection colors.
            lblRenderer.setForeground( new Color( 0, 127, 0 ) );
            lblRenderer.setFont( newFont.deriveFont( Font.BOLD ) );
        }

        // From here on every cart change calls tableChanged, which refreshes the sum and returns
        // focus to tfNumber.
        bookModel.addTableModelListener( this );
    }

    /**
     * Places all components on a TableLayout grid; constraints read "col,row" or
     * "col1,row1,col2,row2", and the extra letters in "9,6,c,t" set horizontal and vertical
     * alignment.
     */
    void initLayout()
    {

        // Columns: three preferred-width input columns (0, 2, 4) with 8 px gaps, 24 px gaps,
        // column 6 for the checksum, column 8 taking the remaining width and column 9 for the
        // buttons. Rows: labels (2), fields (4), the table in row 6 taking all extra height, then
        // the sum labels (8) and sum fields (10).
        double[][] szLayout =
                {
                        { TableLayout.PREFERRED, 8, TableLayout.PREFERRED, 8, TableLayout.PREFERRED, 24, TableLayout.PREFERRED, 24, TableLayout.FILL, TableLayout.PREFERRED },
                        { TableLayout.PREFERRED, 8, TableLayout.PREFERRED, 8, TableLayout.PREFERRED, 16, TableLayout.FILL, 16, TableLayout.PREFERRED, 8, TableLayout.PREFERRED } };
        pMain = new JPanel( new TableLayout( szLayout ) );
        pMain.setBorder( new EmptyBorder( 20, 20, 20, 20 ) );
        getContentPane().add( pMain );

        // The message spans every column from 0 to 9.
        pMain.add( lblMessage, "0,0,9,0" );
        // Sets the minimum to one line of text in height while allowing the width to shrink to 10
        // px.
        lblMessage.setMinimumSize( new Dimension( 10, (int) lblMessage.getPreferredSize().getHeight() ) );
        // Checksum and last price each span rows 2 to 4, next to the label and field rows.
        pMain.add( lblChecksum, "6,2,6,4" );
        pMain.add( lblLastPrice, "8,2,8,4" );

        pMain.add( new JLabel( "Nummer" ), "0,2" );
        pMain.add( tfNumber, "0,4" );

        pMain.add( new JLabel( "Artikel-Nr." ), "2,2" );
        pMain.add( tfItemNum, "2,4" );

        pMain.add( new JLabel( "Preis" ), "4,2" );
        pMain.add( tfPrice, "4,4" );
        pMain.add( btnBookItem, "9,4" );
        JScrollPane spBook = new JScrollPane( tblEntries );
        // Only a small preferred viewport is requested; the FILL row and column give the table its
        // real size.
        tblEntries.setPreferredScrollableViewportSize( new Dimension( 160, 320 ) );
        pMain.add( spBook, "0,6,8,6" );
        JPanel pTable = new JPanel( new BorderLayout( 4, 4 ) );
        pTable.add( btnEditCartEntryPrice, BorderLayout.NORTH );
        pTable.add( btnRemoveCartEntry, BorderLayout.SOUTH );
        // The edit and remove buttons are stacked in one panel that is centered in column 9 and
        // pinned to the top of the table row.
        pMain.add( pTable, "9,6,c,t" );
        pMain.add( new JLabel( "Summe" ), "0,8" );
        pMain.add( tfSum, "0,10" );
        pMain.add( new JLabel( "Gegeben" ), "2,8" );
        pMain.add( tfGiven, "2,10" );
        pMain.add( new JLabel( "Zurück" ), "4,8" );
        pMain.add( tfReturn, "4,10" );
        pMain.add( lblCountItems, "6,10,8,10" );
        pMain.add( btnCash, "9,10" );

    }

    /**
     * Menü initialisieren
     */
    protected void initMenu()
    {
        // Builds the three menus; each menu item is backed by one of the inner Action classes.
        JMenuBar menuBar = new JMenuBar();
        // Kasse ...
        JMenu mainMenu = new JMenu( "Kasse" );
        mainMenu.setMnemonic( 'K' );
        menuBar.add( mainMenu );
        JMenuItem miUebernehmen = new JMenuItem( new ActionLogin() );
        miUebernehmen.setMnemonic( 'A' );
        mainMenu.add( miUebernehmen );
        mainMenu.addSeparator();
        soundWarning = new JCheckBoxMenuItem( "Beep-Ton bei Warnung", true );
        mainMenu.add( soundWarning );
        soundOk = new JCheckBoxMenuItem( "Beep-Ton bei Erfolg", false );
        mainMenu.add( soundOk );
        mainMenu.addSeparator();
        JMenuItem miClose = new JMenuItem( new ActionClose() );
        miClose.setMnemonic( 'X' );
        mainMenu.add( miClose );

        // Basar ...
        JMenu basarMenu = new JMenu( "Basar" );
        basarMenu.setMnemonic( 'B' );
        menuBar.add( basarMenu );
        JMenuItem miReadOffline = new JMenuItem( new ActionReadOffline() );
        miReadOffline.setMnemonic( 'E' );
        basarMenu.add( miReadOffline );
        JMenuItem miDownload = new JMenuItem( new DownloadEvent() );
        miDownload.setMnemonic( 'H' );
        basarMenu.add( miDownload );
        basarMenu.addSeparator();

        // Actions that also implement TableModelListener are registered on bookModel so their
        // enabled state is recalculated on every model change: new number, show, export and upload
        // follow whether a journal is open, and cancel follows whether the cart has entries.
        ActionNewNumber actNewNum = new ActionNewNumber();
        bookModel.addTableModelListener( actNewNum );
        JMenuItem miNewNum = new JMenuItem( actNewNum );
        miNewNum.setMnemonic( 'N' );
        basarMenu.add( miNewNum );
        basarMenu.addSeparator();

        ActionCancel actCancel = new ActionCancel();
        bookModel.addTableModelListener( actCancel );
        JMenuItem miCancel = new JMenuItem( actCancel );
        miCancel.setMnemonic( 'S' );
        basarMenu.add( miCancel );
        basarMenu.addSeparator();

        ActionShowJournal actShow = new ActionShowJournal();
        bookModel.addTableModelListener( actShow );
        JMenuItem miShow = new JMenuItem( actShow );
        miShow.setMnemonic( 'B' );
        basarMenu.add( miShow );
        basarMenu.addSeparator();

        ActionCopyJournal actCopyJournal = new ActionCopyJournal();
        bookModel.addTableModelListener( actCopyJournal );
        JMenuItem miCopyJournal = new JMenuItem( actCopyJournal );
        miCopyJournal.setMnemonic( 'S' );
        basarMenu.add( miCopyJournal );

        // Journal hochladen
        ActionUploadJournal actUploadJournal = new ActionUploadJournal();
        bookModel.addTableModelListener( actUploadJournal );
        JMenuItem itemUploadJournal = new JMenuItem( actUploadJournal );
        itemUploadJournal.setMnemonic( 'L' );
        basarMenu.add( itemUploadJournal );

        // Hilfe ...
        JMenu helpMenu = new JMenu( "Hilfe" );
        helpMenu.setMnemonic( 'H' );
        // Horizontal glue pushes the help menu to the right end of the menu bar.
        menuBar.add( Box.createHorizontalGlue() );
        menuBar.add( helpMenu );
        JMenuItem miAbout = new JMenuItem( new ActionAbout() );
        helpMenu.add( miAbout );
        JMenuItem miManual = new JMenuItem( new ActionManual() );
        helpMenu.add( miManual );

        setJMenuBar( menuBar );
    }

    /**
     * Only keyPressed reacts to keys; typed and released events are ignored.
     */
    @Override
    public void keyTyped( KeyEvent e )
    {
    }

    @Override
    public void keyReleased( KeyEvent e )
    {
    }

    /**
     * Dispatches by source: the given-money field, the cart table, or otherwise one of the three
     * input fields. Several keys lead to the same action so that both the main keyboard and the
     * numeric keypad work; for example, VK_SUBTRACT and VK_MINUS both cancel a row.
     */
    @Override
    public void keyPressed( KeyEvent e )
    {
        if(e.getSource() == tfGiven)
        {
            // In the given-money field, Enter completes the sale, Space jumps to the cart table
            // and Escape discards all input.
            if(e.getKeyCode() == KeyEvent.VK_ENTER)
            {
                // Kassieren
                handleCashDone( e.getSource() );
            }
            if(e.getKeyCode() == KeyEvent.VK_SPACE)
            {
                // Warenkorb (Tabelle) fokussieren
                handleTableFocus( e.getSource() );
            }
            if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
            {
                // Eingabe verwerfen
                handleClearLine( e.getSource() );
            }
        }
        else if(e.getSource() == tblEntries)
        {
            // Warenkorb Tabelle
            if(e.getKeyCode() == KeyEvent.VK_SUBTRACT)
            {
                // In the table, numpad minus, minus and Delete remove the selected row; Enter
                // opens the price dialog, Escape and Home clear the input, and Space and End start
                // payment.
                handleCancelLine();
            }
            if(e.getKeyCode() == KeyEvent.VK_MINUS)
            {
                handleCancelLine();
            }
            if(e.getKeyCode() == KeyEvent.VK_DELETE)
            {
                handleCancelLine();
            }
            if(e.getKeyCode() == KeyEvent.VK_ENTER)
            {
                // Preis ändern
                editTableEntry();
            }
            if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
            {
                handleClearLine( e.getSource() );
            }
            if(e.getKeyCode() == KeyEvent.VK_HOME)
            {
                handleClearLine( e.getSource() );
            }
            if(e.getKeyCode() == KeyEvent.VK_SPACE)
            {
                // Abrechnen (bei Tabellen Fokus)
                handleStartCash( e.getSource() );
            }
            if(e.getKeyCode() == KeyEvent.VK_END)
            {
                // Abrechnen (bei Tabellen Fokus)
                handleStartCash( e.getSource() );
            }
        }
        else
        {
            // Eintrag für die Nummern-Felder
            long nowTS = e.getWhen();
            // Debounce: any key in the input fields that arrives within 100 ms of the last
            // accepted Enter is dropped. For example, Enter at 1000 ms and a repeated Enter at
            // 1060 ms book only once; only Enter moves the timestamp.
            if(nowTS - lastEnterTS < 100)
            {
                return;
            }
            if(e.getKeyCode() == KeyEvent.VK_ENTER)
            {
                // Übernehmen
                lastEnterTS = nowTS;
                handleItemLine( e.getSource(), true );
            }
            // Plus on either keyboard also books the current line.
            if(e.getKeyCode() == KeyEvent.VK_ADD)
            {
                // mehr
                handleItemLine( e.getSource(), false );
            }
            if(e.getKeyCode() == KeyEvent.VK_PLUS)
            {
                // mehr
                handleItemLine( e.getSource(), false );
            }
            // Divide, multiply, Down and Page Down all clear the inputs and move to the cart
            // table.
            if(e.getKeyCode() == KeyEvent.VK_DIVIDE)
            {
                handleTableFocus( e.getSource() );
            }
            if(e.getKeyCode() == KeyEvent.VK_MULTIPLY)
            {
                handleTableFocus( e.getSource() );
            }
            if(e.getKeyCode() == KeyEvent.VK_DOWN)
            {
                // Tabelle unterhalb der Eingabefelder
                handleTableFocus( e.getSource() );
            }
            if(e.getKeyCode() == KeyEvent.VK_PAGE_DOWN)
            {
                // Tabelle unterhalb der Eingabefelder
                handleTableFocus( e.getSource() );
            }
            // Space or End starts payment; if a seller number is still typed in, handleStartCash
            // books that line instead.
            if(e.getKeyCode() == KeyEvent.VK_SPACE)
            {
                // Abrechnen (bei Nummer Fokus)
                handleStartCash( e.getSource() );
            }
            if(e.getKeyCode() == KeyEvent.VK_END)
            {
                // Abrechnen (bei Nummer Fokus)
                handleStartCash( e.getSource() );
            }
            // Escape, Delete and Home discard all pending input but keep the cart.
            if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
            {
                // Eingabe verwerfen
                handleClearLine( e.getSource() );
            }
            if(e.getKeyCode() == KeyEvent.VK_DELETE)
            {
                // Eingabe verwerfen
                handleClearLine( e.getSource() );
            }
            if(e.getKeyCode() == KeyEvent.VK_HOME)
            {
                // Eingabe verwerfen
                handleClearLine( e.getSource() );
            }

        }
    }

    /**
     * Runs for every bookModel change; the focus request is queued with invokeLater so it takes
     * effect after the current event has been handled.
     */
    @Override
    public void tableChanged( TableModelEvent e )
    {
        updateSum();
        SwingUtilities.invokeLater(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        tfNumber.requestFocus();
                    }
                } );
    }

    /**
     * All three document events on tfGiven recompute the change shown in tfReturn.
     */
    @Override
    public void insertUpdate( DocumentEvent e )
    {
        updateReturn();
    }

    @Override
    public void removeUpdate( DocumentEvent e )
    {
        updateReturn();
    }

    @Override
    public void changedUpdate( DocumentEvent e )
    {
        updateReturn();
    }

    /**
     * Each of the four buttons calls the same handler as its keyboard shortcut.
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        if(e.getSource() == btnBookItem)
        {
            // ins Journal buchen
            handleItemLine( e.getSource(), true );
        }
        else if(e.getSource() == btnCash)
        {
            // Abrechnen / Kassieren
            handleCashDone( e.getSource() );
        }
        else if(e.getSource() == btnEditCartEntryPrice)
        {
            // Preis ändern
            editTableEntry();
        }
        else if(e.getSource() == btnRemoveCartEntry)
        {
            // Eintrag aus dem Warenkorb entfernen
            handleCancelLine();
        }
    }

    @Override
    public void valueChanged( ListSelectionEvent e )
    {
        // The edit and remove buttons are visible only while a cart row is selected.
        if(tblEntries.getSelectedRow() == -1)
        {
            btnEditCartEntryPrice.setVisible( false );
            btnRemoveCartEntry.setVisible( false );
        }
        else
        {
            btnEditCartEntryPrice.setVisible( true );
            btnRemoveCartEntry.setVisible( true );
        }
    }

    /**
     * Integer-Wert aus textField holen, parsen und Inhalt auf den geparsten Wert normieren
     *
     * @param textField textField zum Parsen
     * @return geparster Integer-Wert
     */
    public Integer getInteger( JTextField textField )
    {
        // Reads, trims and parses a whole number. Text that Integer.valueOf rejects returns null
        // and empties the field; for example, " 0012" becomes 12 and the field shows "12", while
        // "12a" clears it. An empty field returns null and is left as it is.
        String txt = textField.getText();
        if(txt == null || txt.length() == 0)
            return null;
        else
        {
            txt = txt.trim();
            Integer iResult = null;
            try
            {
                iResult = Integer.valueOf( txt );
            }
            catch (Exception ex)
            {
            }
            textField.setText( iResult == null ? null : iResult.toString() );
            return iResult;
        }
    }

    /**
     * Decimal-Wert aus textField holen, parsen und textField auf den geparsten Wert normieren
     *
     * @param textField textField zum Parsen
     * @return geparster Decimal-Wert
     */
    public BigDecimal getDecimal( JTextField textField )
    {
        // Normalizes the field text to two decimals but does not snap to half units.
        return getDecimal( textField, true, false );
    }

    /**
     * Decimal-Wert aus textField holen, auf 0.5 gerundet parsen und textField auf den geparsten Wert normieren
     *
     * @param textField textField zum Parsen
     * @return geparster Decimal-Wert
     */
    public BigDecimal getDecimalRounded( JTextField textField )
    {
        // Snaps to the nearest 0.50 and rewrites the field; only the entered item price is read
        // this way.
        return getDecimal( textField, true, true );
    }

    /**
     * Parses a price with either a comma or a dot as decimal separator and scales it to two places
     * with HALF_UP. It can also round to the nearest half unit and rewrite the field with
     * numFormat. Unparsable text returns null and, when normalizing, clears the field; empty text
     * returns null and changes nothing.
     */
    public BigDecimal getDecimal( JTextField textField, boolean normalizeTxt, boolean qrounding )
    {
        String txt = textField.getText();
        if(txt == null || txt.length() == 0)
            return null;
        else
        {
            txt = txt.trim();
            BigDecimal bdResult = null;
            try
            {
                // Replacing ',' with '.' lets "3,456" parse as 3.456, which setScale then rounds
                // to 3.46.
                bdResult = new BigDecimal( txt.replace( ',', '.' ) );
                bdResult = bdResult.setScale( 2, RoundingMode.HALF_UP );
                if(qrounding)
                {
                    // Doubling, rounding to a whole number and halving snaps to 0.50 steps: 3.20 →
                    // 6.40 → 6 → 3.00, 3.30 → 6.60 → 7 → 3.50, and 3.25 → 6.50 → 7 → 3.50 because
                    // of HALF_UP.
                    BigDecimal q = new BigDecimal( 2 );
                    bdResult = bdResult.multiply( q ).setScale( 0, RoundingMode.HALF_UP ).divide( q, 2, RoundingMode.HALF_UP );
                }
            }
            catch (Exception ex)
            {
            }
            // Callers that read a field from inside its own document listener pass false here,
            // because Swing throws if a document is changed during its own notification.
            if(normalizeTxt)
            {
                textField.setText( bdResult == null ? null : numFormat.format( bdResult ) );
            }
            return bdResult;
        }
    }

    /**
     * eine Preis-Zeile behandeln und ggf. ins Journal buchen
     *
     * @param requestSource
     */
    public void handleItemLine( Object requestSource, boolean addEntryIfFound )
    {
        // Books one item in order: read the three inputs, check the seller number, find the listed
        // entry, decide the price, add a CartEntry, then reset the inputs. Each failure stops at
        // the step that failed, shows the reason and puts focus where input is missing.
        lblMessage.setText( " " );
        lblChecksum.setText( " " );
        lblLastPrice.setText( " " );

        tfPrice.setBackground( colorPriceBG );
        tfPrice.setBorder( borderPriceBG );

        // Kompatibilität mit alter Ziffernfolge nn/nnn
        String txtNumber = tfNumber.getText();
        if(txtNumber != null)
        {
            // A number typed as "seller/item", for example "12/345", is split into tfNumber "12"
            // and tfItemNum "345" before parsing.
            int p = txtNumber.indexOf( "/" );
            if(p != -1)
            {
                String txtArtNum = txtNumber.substring( p + 1 );
                String txtNum = txtNumber.substring( 0, p );
                tfNumber.setText( txtNum );
                tfItemNum.setText( txtArtNum );
            }
        }

        Integer sellerNum = getInteger( tfNumber );
        Integer itemNum = getInteger( tfItemNum );
        // The entered price is snapped to 0.50 steps; a price above MAX_PRICE (200.00) is dropped
        // as if none was typed, so the list price applies if the entry has one.
        BigDecimal price = getDecimalRounded( tfPrice );
        if(price != null && price.compareTo( MAX_PRICE ) > 0)
            price = null;

        // With no seller number there is nothing to book yet, so focus returns to the seller field
        // without a message.
        if(sellerNum == null)
        {
            tfNumber.requestFocus();
            return;
        }

        try
        {
            // checkNumber rejects a seller number by throwing; its message is shown in red, with
            // an error beep, and the seller field is cleared.
            bookModel.checkNumber( sellerNum );
        }
        catch (Exception e)
        {
            beep( false, true );
            tfNumber.setText( null );
            lblMessage.setText( e.getLocalizedMessage() );
            lblMessage.setForeground( Color.RED );
            return;
        }

        if(itemNum == null)
        {
            tfItemNum.requestFocus();
            return;
        }

        BookEntry bookEntry = null;
        try
        {
            // If findEntry throws, both number fields are cleared and bookEntry stays null, so the
            // null check below ends the method; a null result without an exception also ends it,
            // silently.
            bookEntry = bookModel.findEntry( sellerNum, itemNum );
        }
        catch (Exception ex)
        {
            beep( false, true );
            tfNumber.setText( null );
            tfItemNum.setText( null );
            lblMessage.setText( ex.getLocalizedMessage() );
            lblMessage.setForeground( Color.RED );
            tfNumber.requestFocus();
        }
        if(bookEntry == null)
        {
            // Fehler wurde schon behandelt
            return;
        }

        // The checksum is shown as soon as the entry is found, even if a price still has to be
        // entered.
        lblChecksum.setText( bookEntry.checksum );

        // An entry without a list price needs a typed price; if it is missing, negative or above
        // 500, tfPrice turns red and a hint beep asks for it. The number fields keep their values,
        // so only the price has to be added before pressing Enter again.
        if(bookEntry.price == null && (price == null || price.signum() < 0 || price.intValue() > 500))
        {
            // selbst Preis vergeben bzw. Preis muss geändert werden
            tfPrice.setBackground( new Color( 0xFF, 0xA4, 0xA4 ) );
            beep( true, false );
            lblMessage.setText( "Bitte Preis für " + sellerNum + "/" + itemNum + " eingeben" );
            lblMessage.setForeground( Color.BLUE );
            tfPrice.requestFocus();
            return;
        }

        // A typed price overrides the list price; with no typed price the list price is used. For
        // example, a list price of 4.00 with 3.50 typed books 3.50.
        if(price == null)
            price = bookEntry.price;

        CartEntry entry = null;
        try
        {
            String lblMsgPrefix = null;
            boolean warnBeep = false;
            // An item that is already sold is still added, but the message gets a prefix with the
            // stored ident and sale time when present, and both beep flags are set so the error
            // beep sounds.
            if(bookEntry.soldPrice != null)
            {
                warnBeep = true;
                lblMsgPrefix = "Breits verkauft";
                if(bookEntry.ident != null)
                    lblMsgPrefix += " (" + bookEntry.ident + ")";
                if(bookEntry.tsSold != null)
                    lblMsgPrefix += " " + bookEntry.tsSold.format( DateTimeFormatter.ofPattern( "dd.MM.yyyy HH:mm" ) );
            }

            entry = bookModel.addCartEntry( bookEntry, price );

            String txtMsg = getText( bookEntry );
            if(lblMsgPrefix != null)
                txtMsg = lblMsgPrefix + " " + txtMsg;
            lblMessage.setText( txtMsg );
            lblMessage.setForeground( Color.BLUE );
            // beep(false, false) plays the success sound when enabled, and beep(true, true) the
            // error sound.
            beep( warnBeep, warnBeep );
        }
        catch (Exception e)
        {
            e.printStackTrace();
            beep( false, true );
            lblMessage.setText( e.getLocalizedMessage() );
            lblMessage.setForeground( Color.RED );
        }

        // Runs after both success and failure: shows the booked price, which is empty when adding
        // failed and entry is null, and clears all three inputs for the next item.
        lblLastPrice.setText( formatPrice( entry ) );
        tfNumber.setText( null );
        tfItemNum.setText( null );
        tfPrice.setText( null );
        tfNumber.requestFocus();
    }

    /**
     * Preis darstellen
     *
     * @param entry Artikel
     * @return Formatierter Preis
     */
    protected String formatPrice( CartEntry entry )
    {
        // Shows the cart entry's sold price next to the list price of its underlying book entry.
        if(entry == null)
            return "";
        return formatPrice( entry.soldPrice, entry.entry.price );
    }

    /**
     * Preise darstellen
     *
     * @param soldPrice   mit diesem Preis wurde er verkauft
     * @param defaultPrice wenn ungleich verkaufter Preis, dann wird dieser Preis angezeigt
     * @return formatierte Anzeige der Preise
     */
    protected String formatPrice( BigDecimal soldPrice, BigDecimal defaultPrice )
    {
        // With no sold price, only the default price is shown. Otherwise the sold price is shown,
        // followed by the default in parentheses when they differ; for example, sold 5.00 and list
        // 7.50 give "5.00 EUR (7.50)" with the default locale's separators. handleCashDone passes
        // null as the default so that only the total appears.
        if(soldPrice == null)
        {
            if(defaultPrice != null)
                return numFormat.format( defaultPrice ) + "EUR";
            else
                return "";
        }
        else
        {
            String txt = numFormat.format( soldPrice ) + " EUR";
            if(defaultPrice != null && soldPrice.compareTo( defaultPrice ) != 0)
                txt += " (" + numFormat.format( defaultPrice ) + ")";
            return txt;
        }
    }

    /**
     * Bezeichnung zu entry ermitteln
     *
     * @param entry Artikel aus Basar-Liste
     * @return ermittelte Bezeichnung
     */
    public String getText( BookEntry entry )
    {
        // Builds "number / item  article, Farbe color, Größe size"; for example, 12, 3, "Jacke",
        // "rot" and no size give "12 / 3  Jacke, Farbe rot". A missing article shows "???", and an
        // empty color or size is left out.
        if(entry == null)
            return null;
        StringBuilder txt = new StringBuilder();
        if(entry.number != null)
            txt.append( entry.number );
        if(entry.itemNum != null)
        {
            txt.append( " / " );
            txt.append( entry.itemNum );
        }
        txt.append( "  " ).append( entry.article == null ? "???" : entry.article );
        if(entry.color != null && entry.color.length() > 0)
        {
            txt.append( ", " );
            txt.append( "Farbe " );
            txt.append( entry.color );
        }
        if(entry.size != null && entry.size.length() > 0)
        {
            txt.append( ", " );
            txt.append( "Größe " );
            txt.append( entry.size );
        }
        return txt.toString();
    }

    /**
     * Starte die Abrechnung / Kassieren
     *
     * @param requestSource Aufrufer
     */
    public void handleStartCash( Object requestSource )
    {
        // getInteger also normalizes tfNumber; a valid number there means an item line is still
        // pending, so that line is booked first instead of starting payment.
        lblMessage.setText( null );
        if(getInteger( tfNumber ) != null)
            // Wenn Zahl in Nummer -> nach Artikel Nummer fragen
            handleItemLine( requestSource, false );
        else
        {
            // Otherwise payment starts: focus moves to the given-money field and the cart total is
            // shown in the large price label.
            tfGiven.requestFocus();
            lblLastPrice.setText( tfSum.getText() );
            lblChecksum.setText( null );
        }
    }

    /**
     * aktuelle Eingabe verwerfen
     *
     * @param requestSource Aufrufer
     */
    public void handleClearLine( Object requestSource )
    {
        // Discards all pending input, including the amount given, the messages and the table
        // selection; the cart itself is not changed.
        tfNumber.setText( null );
        tfItemNum.setText( null );
        tfPrice.setText( null );
        tfPrice.setBackground( colorPriceBG );
        tfPrice.setBorder( borderPriceBG );
        tfGiven.setText( null );
        lblMessage.setText( null );
        lblChecksum.setText( null );
        lblLastPrice.setText( null );
        tblEntries.clearSelection();
        tfNumber.requestFocus();
    }

    /**
     * Abrechnung: Einträge in Kasse buchen und Felder löschen
     *
     * @param requestSource Aufrufer
     */
    public void handleCashDone( Object requestSource )
    {
        // The message is set before the attempt, so it stays even when booking fails. On success,
        // cashEntries books the whole cart and returns its total, which stays visible in
        // lblLastPrice while every input is reset.
        lblMessage.setText( "nächster Kunde" );
        try
        {
            BigDecimal sum = bookModel.cashEntries();
            lblLastPrice.setText( formatPrice( sum, null ) );
            tfNumber.setText( null );
            tfItemNum.setText( null );
            tfPrice.setText( null );
            tfGiven.setText( null );
            lblChecksum.setText( null );
            tblEntries.clearSelection();
            updateSum();
            updateReturn();
            tfNumber.requestFocus();
        }
        catch (WriteJournalException ex)
        {
            // darauf besonders eingehen
            StringBuilder txt = new StringBuilder();
            // A failed journal write gets its own dialog, using the cause's message when there is
            // one, and then the export dialog opens at once so the bookings can be written to
            // another file.
            txt.append( "Beim Schreiben des Kassenbuches ist ein Problem aufgetreten!\n" );
            txt.append( "Wenn das Kassenbuch nicht geschrieben wird, gehen alle Buchungen verloren.\n" );
            if(ex.getCause() != null)
                txt.append( ex.getCause().getLocalizedMessage() );
            else
                txt.append( ex.getMessage() );
            txt.append( "\n\nBitte (ohne das Programm zu beenden) sofort das Kassenbuch exportieren." );
            JOptionPane.showMessageDialog(
                    pMain, txt.toString(),
                    "Fehler beim Schreiben des Kasssenbuches", JOptionPane.ERROR_MESSAGE );
            onWriteOutJournal();
        }
        catch (Exception ex)
        {
            // Any other failure gets the generic error dialog; the inputs are left as they were.
            showErrorDialog( ex, "Fehler beim Schreiben des Kassenbuches" );
        }
    }

    /**
     * Tabelle fokussieren
     *
     * @param requestSource Aufrufer
     */
    public void handleTableFocus( Object requestSource )
    {
        // Clears the inputs, selects the first cart row and focuses the table, so the table's key
        // bindings in keyPressed apply.
        tfNumber.setText( null );
        tfItemNum.setText( null );
        tfPrice.setText( null );
        tfGiven.setText( null );
        lblMessage.setText( null );
        lblChecksum.setText( null );
        lblLastPrice.setText( null );
        tblEntries.changeSelection( 0, 0, false, false );
        tblEntries.requestFocus();
    }

    /**
     * prüfen, ob beeping eingestellt ist
     *
     * @param warning
     * @return
     */
    protected boolean soundEnabled( boolean warning )
    {
        // A warning reads the warning checkbox and a success reads the success checkbox; before
        // initMenu has created them, sound counts as enabled.
        if(warning && soundWarning != null)
            return soundWarning.isSelected();
        else if(!warning && soundOk != null)
            return soundOk.isSelected();
        else
            return true;
    }

    /**
     * Benutzer-Hinweis ausgeben
     *
     * @param hint      kurzer "Hint"-Beep - wird bei besonderen Ereignissen ausgegeben
     * @param errorBeep langes "Error"-Beep
     */
    public void beep( boolean hint, boolean errorBeep )
    {
        // If either flag is set, the warning checkbox decides; if both are false, the success
        // checkbox decides.
        if(!soundEnabled( hint || errorBeep ))
            return;
        // The SoundUtils calls run on a new thread, off the event thread; any exception there is
        // ignored.
        Thread th = new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // errorBeep takes priority over hint: two tone calls for an error, one for a
                    // hint, and one with other arguments for success.
                    if(errorBeep)
                    {
                        SoundUtils.tone( 600, 100 );
                        SoundUtils.tone( 400, 100 );
                    }
                    else if(hint)
                        SoundUtils.tone( 400, 75 );
                    else
                        SoundUtils.tone( 2000, 50 );
                }
                catch (Exception ex)
                {
                    // silent
                }
            }
        } );
        th.start();
    }

    /**
     * Offline-File wählen
     *
     * @return File-Objekt (oder null)
     */
    protected File chooseOfflineFile()
    {
        // Single-file open dialog filtered to .ubo files; it starts in the user's Downloads folder
        // when that exists, and Cancel returns null.
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
        chooser.setMultiSelectionEnabled( false );
        FileNameExtensionFilter offFilter = new FileNameExtensionFilter( "User Basar Daten", "ubo" );
        chooser.setFileFilter( offFilter );

        // wenn Downloads vorhanden -> als Verzeichnis voreinstellen
        String usrHome = System.getProperty( "user.home" );
        File fDls = new File( usrHome + "/Downloads" );
        if(fDls.exists())
        {
            chooser.setCurrentDirectory( fDls );
        }

        int retChoose = chooser.showOpenDialog( pMain );
        if(retChoose != JFileChooser.APPROVE_OPTION)
            return null;

        File selectedFile = chooser.getSelectedFile();
        return selectedFile;
    }

    /**
     * Datei fuer Kassenbuch wählen
     *
     * @return File-Objekt (oder null)
     */
    protected File chooseWriteJournalFile()
    {
        // Suggests a file name made of a fixed prefix, the event date as yyyyMMdd, the cashier
        // ident reduced to upper-case A–Z, digits and '_', and ".ubj". For example, ident "ab-1"
        // adds "AB1", and a letter such as 'ä' is dropped because its upper case is outside A–Z.
        LocalDate eventDate = bookModel.getEventDate();
        StringBuilder fileName = new StringBuilder( "UBKassenbuch" );
        if(eventDate != null)
        {
            fileName.append( eventDate.format( DateTimeFormatter.ofPattern( "yyyyMMdd" ) ) );
        }
        if(bookModel.ident != null)
            for (int i = 0; i < bookModel.ident.length(); ++i)
            {
                char c = Character.toUpperCase( bookModel.ident.charAt( i ) );
                if(
                        (c >= '0' && c <= '9')
                                || (c >= 'A' && c <= 'Z')
                                || c == '_'
                )
                    fileName.append( c );
            }
        fileName.append( ".ubj" );

        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
        chooser.setMultiSelectionEnabled( false );
        FileNameExtensionFilter offFilter = new FileNameExtensionFilter( "Unser Basar Kassenbuch", "ubj" );
        chooser.setFileFilter( offFilter );
        // The filter only limits what is listed; a name typed without ".ubj" is returned exactly
        // as typed.
        chooser.setSelectedFile( new File( fileName.toString() ) );

        int retChoose = chooser.showSaveDialog( pMain );
        if(retChoose != JFileChooser.APPROVE_OPTION)
            return null;

        File selectedFile = chooser.getSelectedFile();
        return selectedFile;
    }

    /**
     * XML-Datei parsen
     *
     * @param inputFile File-Objekt fuer XML-Datei
     * @return gelesenes Dokument
     */
    protected Document parseXML( File inputFile ) throws Exception
    {
        // The stream is closed by try-with-resources; "." is passed as the system id for resolving
        // relative references.
        try (
                FileInputStream in = new FileInputStream( inputFile ))
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace-aware and non-validating, so a document with a DTD is not checked against
            // it.
            factory.setNamespaceAware( true );
            factory.setValidating( false );
            disableExternalEntities( factory );
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse( in, "." );
            return doc;
        }
    }

    /**
     * Uses the same parser settings as the file variant but reads from a string; downloaded event
     * data and server replies come through here.
     */
    protected Document parseXML( String xmlString ) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware( true );
        factory.setValidating( false );
        disableExternalEntities( factory );
        DocumentBuilder builder = factory.newDocumentBuilder();
        InputSource in = new InputSource( new StringReader( xmlString ) );
        Document doc = builder.parse( in );
        return doc;
    }

    /**
     * Externe Entities und DTDs beim Parsen nicht laden
     *
     * @param factory zu konfigurierende Factory
     */
    private static void disableExternalEntities( DocumentBuilderFactory factory ) throws Exception
    {
        // Turns off external general and parameter entities, external DTD loading and XInclude;
        // setFeature throws if the parser does not know a feature name, and that ends the calling
        // parse.
        factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
        factory.setXIncludeAware( false );
    }

    /**
     * Konfiguration als XML-Datei wegschreiben
     *
     * @param doc    Konfigurations-Dokument
     * @param stream Ausgabedatei
     */
    public static void writeXMLDescription( Document doc, OutputStream stream ) throws TransformerException
    {
        // Use a Transformer for output
        DOMSource source = new DOMSource( doc );
        // A plain Transformer copies the DOM unchanged to the stream; no indentation or encoding
        // options are set, so the transformer's defaults apply.
        StreamResult result = new StreamResult( stream );

        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer();
        transformer.transform( source, result );

    }

    /**
     * Konfiguration als XML-Datei wegschreiben
     *
     * @param doc        Konfigurations-Dokument
     * @param outputFile Ausgabedatei
     */
    public static void writeXMLDescription( Document doc, File outputFile ) throws Exception
    {
        // The file stream is closed after the transform, also when the transform throws.
        try (
                FileOutputStream out = new FileOutputStream( outputFile ))
        {
            writeXMLDescription( doc, out );
        }
    }

    /**
     * Konfiguration aus XML-Dokument herstellen
     *
     * @param file
     * @param doc
     */
    protected void setupModel( File file, Document doc ) throws Exception
    {
        // Initializes the shown model from the document, giving it only the file name, not the
        // full path, as its source name.
        bookModel.init( file.getName(), doc );
    }

    /**
     * Automatisches Öffnen
     */
    public void autoOpen()
    {
        try
        {
            // Considers only journals whose event date is no earlier than one week before today.
            LocalDate dateLimit = LocalDate.now().minusWeeks( 1 );
            List<BookModel> list = findModels( dateLimit );
            if(list != null && !list.isEmpty())
            {
                // A single match is opened directly; with several, the one whose journal file
                // changed last is opened.
                if(list.size() == 1)
                {
                    // passende Konfiguration gefunden
                    bookModel.open( list.get( 0 ) );
                }
                else
                {
                    // Suche zuletzt geänderte Konfiguration
                    long lastChanged = 0;
                    BookModel youngEntry = null;
                    for (BookModel entry : list)
                    {
                        // The first entry is always taken; later ones replace it only if strictly
                        // newer, so equal times keep the earlier one. For example, times 100, 300,
                        // 300 pick the second.
                        long changed = entry.journal.lastModified();
                        if(youngEntry != null && !(changed > lastChanged))
                            continue;

                        youngEntry = entry;
                        lastChanged = changed;
                    }
                    if(youngEntry != null)
                        bookModel.open( youngEntry );
                }
            }
            enableFields();
        }
        catch (Exception ex)
        {
            showErrorDialog( ex, "Fehler beim Starten" );
        }
        // Runs after the catch as well, so panel visibility and title match the model even when
        // opening failed.
        enableFields();
    }

    /**
     * Journal oeffnen
     */
    public void open()
    {
        try
        {
            // Opens the event file at a fixed absolute path, using the file chooser if it is
            // missing, and then the journal at a fixed path, which first asks for the cashier's
            // initials.
            File offFile = new File( "/lorrevik/UserBasarOffline.ubo" );
            openOfflineFile( offFile );
            File journalDir = new File( "/lorrevik/LorreVikJournal.ubj" );
            openModel( journalDir );
            tfNumber.requestFocus();
        }
        catch (Exception ex)
        {
            showErrorDialog( ex, "Fehler beim Start" );
        }
    }

    /**
     * Kassenbuch in Datei schreiben ("export")
     */
    public void onWriteOutJournal()
    {
        try
        {
            // Null means the save dialog was cancelled.
            File dest = chooseWriteJournalFile();
            if(dest == null)
            {
                return;
            }
            if(dest.exists())
            {
                // Overwriting needs a Yes; No writes nothing and shows no message.
                int sure = JOptionPane.showConfirmDialog(
                        pMain, "Die Datei existiert bereits.\nSoll die Datei überschrieben werden?",
                        dest.getAbsolutePath(), JOptionPane.YES_NO_OPTION );
                if(sure == JOptionPane.YES_OPTION)
                {
                    bookModel.writeJournal( dest );
                    JOptionPane.showMessageDialog(
                            pMain,
                            "Kassenbuch bereit für das Einspielen im Online Abrechnungs-Breich:\n" + dest.getAbsolutePath(),
                            "Kassenbuch-Datei geschrieben", JOptionPane.INFORMATION_MESSAGE );
                }
            }
            else
            {
                bookModel.writeJournal( dest );
                JOptionPane.showMessageDialog(
                        pMain,
                        "Kassenbuch bereit für das Einspielen im Online Abrechnungs-Breich:\n" + dest.getAbsolutePath(),
                        "Kassenbuch-Datei geschrieben", JOptionPane.INFORMATION_MESSAGE );

            }

        }
        catch (Exception ex)
        {
            showErrorDialog( ex, "Fehler beim Schreiben" );
        }
    }

    /**
     * Kassenbuch hochladen
     */
    public void onUploadJournal()
    {
        try
        {
            // The dialog is prefilled with the model's path and the key stored by downloadFile;
            // Cancel stops before anything is sent.
            DownloadDialog dlg = new DownloadDialog( this, "Journal-Daten hochladen", bookModel.path, bookModel.downloadPw );
            dlg.showDialog();
            if(dlg.wasCanceled())
                return;
            // aktuelles Kassenbuch-Dokument laden
            String domain = dlg.getDomain();
            Document doc = bookModel.getJournalDocument();
            // upload posts the journal and returns the server's reply, which formatUploadResult
            // turns into a readable summary.
            String result = upload( doc, domain, new String( dlg.getKey() ) );
            String resultDescription = formatUploadResult( result );
            JOptionPane.showMessageDialog(
                    pMain, "Kassenbuch wurde hochgeladen:\n" + resultDescription,
                    "Kassenbuch-Daten hochgeladen", JOptionPane.INFORMATION_MESSAGE );
        }
        catch (Exception ex)
        {
            showErrorDialog( ex, "Fehler beim Hochladen" );
        }
    }

    /**
     * Anzeigen des aktuellen Kassenbuches
     */
    public void onShowJournal()
    {
        // The journal view works on the shared model itself.
        JournalDialog dlg = new JournalDialog( this, bookModel );
        dlg.showDialog();
    }

    /**
     * Datei einlesen
     */
    public void readOfflineFile()
    {
        try
        {
            // Reads an event file the user picks; readDocument stores it under the event folder
            // and opens it, and the file's folder is recorded on the returned model.
            File fOffline = chooseOfflineFile();
            if(fOffline != null)
            {
                Document doc = parseXML( fOffline );
                BookModel model = readDocument( doc, fOffline.getName() );
                model.offlineDir = fOffline.getParentFile().getAbsolutePath();
            }
        }
        catch (Exception ex)
        {
            showErrorDialog( ex, "Fehler beim lesen" );
        }
        // Also runs after errors or Cancel, keeping panel visibility and title in step with the
        // model.
        enableFields();
    }

    /**
     * Dokument lesen
     *
     * @param doc         gelesener Inhalt
     * @param contentText Quelle des Dokuments (für Anzeige des Erfolgs)
     * @return geladenes Model
     */
    public BookModel readDocument( Document doc, String contentText ) throws Exception
    {
        // Without a given name, the root element's "path" attribute is used, then "name";
        // getAttribute returns an empty string when an attribute is absent.
        if(contentText == null)
        {
            Element root = doc.getDocumentElement();
            if(root != null)
            {
                contentText = root.getAttribute( "path" );
                if(contentText.isEmpty())
                    contentText = root.getAttribute( "name" );
            }
        }
        // A fresh model is filled first, so a failure in init leaves the shown bookModel
        // unchanged.
        BookModel model = new BookModel();
        model.init( contentText, doc );
        LocalDate eventDate = model.getEventDate();
        // Only a document with an event date is stored and opened; without one, the model is
        // returned but bookModel is not changed.
        if(eventDate != null)
        {
            // Wegschreiben der Konfiguration
            String dirName = "event" + eventDate.format( DateTimeFormatter.ofPattern( "yyyyMMdd" ) );
            File eventDir = new File( baseWorkingDir, dirName );
            if(!eventDir.exists())
            {
                if(!eventDir.mkdir())
                {
                    throw new Exception( "Kann Verzeichnis " + eventDir.getAbsolutePath() + " nicht erstellen" );
                }
            }
            // Konfiguration wegschreiben
            File confFile = new File( eventDir, "LorreVikOffline.ubo" );
            // A copy of the event document is written next to the journal; findModels reads it
            // back on a later start.
            writeXMLDescription( doc, confFile );

            // Infos ausgeben
            String msg = "Datei " + contentText + " eingelesen.\n\n" +
                    model.getEventName() + " am " + eventDate.format( DateTimeFormatter.ofPattern( "dd.MM.yyyy" ) ) +
                    "\nenthält " + model.getCountNumbers() + " Nummern.";
            JOptionPane.showMessageDialog(
                    pMain, msg, "Daten-Datei eingelesen", JOptionPane.INFORMATION_MESSAGE );

            // prüfen, ob bereits Journal existiert
            File journalFile = new File( eventDir, "LorreVikJournal.ubj" );
            Document journalDoc = null;
            // An existing non-empty journal is parsed; if it holds bookings, the user chooses
            // whether to keep or discard them.
            if(journalFile.exists() && journalFile.length() > 0)
            {
                try
                {
                    journalDoc = parseXML( journalFile );
                    int countJournalEntries = model.countJournalEntries( journalDoc );
                    if(countJournalEntries > 0)
                    {
                        // Neues Journal anlegen oder bestehendes übernehmen?
                        StringBuilder dlgText = new StringBuilder();
                        dlgText.append( "Es existiert bereits ein Kassenbuch für den Basar " );
                        dlgText.append( model.getEventName() );
                        dlgText.append( "\nmit " ).append( countJournalEntries ).append( " verbuchten Artikeln." );
                        dlgText.append( "\n\nWollen Sie das bestehende Kassenbuch beibehalten\n" );
                        dlgText.append( "oder alle Buchungen löschen und ein neues Kassenbuch beginnen?" );
                        String[] dlgBtns = new String[]{
                                "Kassenbuch beibehalten",
                                "Buchungen löschen"
                        };
                        int res = JOptionPane.showOptionDialog(
                                this, // parent
                                dlgText.toString(), // message
                                "Kassenbuch zurücksetzen", // title
                                JOptionPane.DEFAULT_OPTION,
                                JOptionPane.INFORMATION_MESSAGE,
                                null, // icon,
                                dlgBtns, // buttons
                                dlgBtns[0] // default button title
                        );
                        // Only the second button (index 1) discards; closing the dialog returns -1
                        // and keeps the journal.
                        if(res == 1)
                        {
                            // Kassenbuch nicht beibehalten -> umbenennen
                            try
                            {
                                // Discarding renames the old journal to a backup named with the
                                // current milliseconds, then starts with a null document under the
                                // original name; renaming errors are ignored.
                                File newFName = new File( eventDir, "LorreVikJournal" + System.currentTimeMillis() + ".bak" );
                                if(newFName.exists())
                                    newFName.delete();
                                journalFile.renameTo( newFName );
                            }
                            catch (Exception ex)
                            {
                            }
                            // neues Journal anlegen
                            journalFile = new File( eventDir, "LorreVikJournal.ubj" );
                            journalDoc = null;
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Problem beim Lesen - Kassenbuch ist ungültig und wird nicht übernommen
                }
            }
            // Opens the journal with the cashier's ident, then copies the result into bookModel,
            // so the table and menus switch to this event.
            model.open( journalFile, journalDoc, ident );

            bookModel.open( model );
        }
        return model;
    }

    /**
     * Datei direkt aus dem Internet holen
     */
    protected void downloadFile()
    {
        try
        {
            // Downloads event data with the domain and key from the dialog; readDocument gets no
            // name, so the root attributes supply it.
            DownloadDialog dlg = new DownloadDialog( this );
            dlg.showDialog();
            if(dlg.wasCanceled())
                return;
            String xmlString = download( dlg.getDomain(), new String( dlg.getKey() ) );
            Document doc = parseXML( xmlString );
            readDocument( doc, null );
            // The key is kept on the model so onUploadJournal can prefill it.
            bookModel.downloadPw = dlg.getKey();
            enableFields();
        }
        catch (Exception ex)
        {
            showErrorDialog( ex, "Fehler beim Laden" );
        }

    }

    /**
     * Basar-Daten herunterladen
     *
     * @param domain Domain (Basar-ID)
     * @param key    Passwort für Abruf
     * @return gelesener XML-Dump als String
     */
    protected String download( String domain, String key ) throws Exception
    {
        // Sends the domain, the key and the current time as a URL-encoded form POST, with every
        // value encoded as UTF-8.
        URI u = new URI( "https://www.market.example/cashdeskdata.php" );
        String body = "path=" + URLEncoder.encode( domain, StandardCharsets.UTF_8 );
        body += "&code=" + URLEncoder.encode( key, StandardCharsets.UTF_8 );
        body += "&time=" + URLEncoder.encode( String.valueOf( System.currentTimeMillis() ), StandardCharsets.UTF_8 );
        // The "training" domain, and the "test" domain with any key other than TEST_PW, are sent
        // to the test endpoint instead.
        if(domain.equals( "training" ) || (domain.equals( "test" ) && !key.equals( TEST_PW )))
            // TestServer nutzen
            u = new URI( "https://www.market.example/offlinedatatest.php" );

        // HTTP/2 is requested with a 60-second timeout; the JDK client falls back to HTTP/1.1 if
        // the server does not support HTTP/2.
        HttpRequest request =
                HttpRequest
                        .newBuilder( u )
                        .version( HttpClient.Version.HTTP_2 )
                        .timeout( Duration.of( 60, ChronoUnit.SECONDS ) )
                        .header( "Content-Type", "application/x-www-form-urlencoded" )
                        .POST( HttpRequest.BodyPublishers.ofString( body ) )
                        .build();

        HttpResponse<String> response =
                HttpClient
                        .newHttpClient()
                        .send( request, HttpResponse.BodyHandlers.ofString() );

        // Any status other than 200 fails. A 200 body starting with "ERROR" is a server-side error
        // whose text begins at index 6, so "ERROR bad code" reports "bad code".
        if(response.statusCode() != 200)
            throw new Exception( "Fehler beim Herunterladen" );

        String content = response.body();

        if(content.startsWith( "ERROR" ))
        {
            throw new Exception( "Fehler beim Herunterladen: " + content.substring( 6 ) );
        }

        return content;
    }

    /**
     * Ergebnis des Uploads anzeigen
     *
     * @param uploadResultXML Ergebnis des Uploads (XML)
     * @return für den Benutzer anzuzeigender Text
     * @throws Exception wenn Ergebnis nicht geparst werden konnte
     */
    protected String formatUploadResult( String uploadResultXML ) throws Exception
    {
        // Builds a summary from the reply's root attributes name, date, booked-count, booked-sum
        // and error-count; missing attributes show as empty text.
        StringBuilder r = new StringBuilder();
        Document doc = parseXML( uploadResultXML );
        Element root = doc.getDocumentElement();

        String name = root.getAttribute( "name" );
        String date = root.getAttribute( "date" );
        if(!date.isEmpty())
            try
            {
                // A yyyy-MM-dd date is shown as dd.MM.yyyy; text in any other form is shown as
                // received.
                LocalDate d = LocalDate.parse( date, DateTimeFormatter.ofPattern( "yyyy-MM-dd" ) );
                date = d.format( DateTimeFormatter.ofPattern( "dd.MM.yyyy" ) );
            }
            catch (Exception ex)
            {
            }
        String cntBooked = root.getAttribute( "booked-count" );
        String sumBooked = root.getAttribute( "booked-sum" );
        if(!sumBooked.isEmpty())
            try
            {
                BigDecimal bdSum = new BigDecimal( sumBooked );
                // Two decimals with grouping, using the default locale's symbols; for example,
                // 1234.5 becomes "1,234.50" in an English locale. An unparsable sum is shown as
                // received.
                sumBooked = new DecimalFormat( "#,##0.00" ).format( bdSum );
            }
            catch (Exception e)
            {
            }
        String cntErrors = root.getAttribute( "error-count" );
        r.append( name ).append( " - " ).append( date ).append( "\n" );
        r.append( "\n" ).append( "Artikel verbucht: " ).append( cntBooked );
        r.append( "\n" ).append( "Gesamtbetrag: " ).append( sumBooked ).append( " EUR" );
        r.append( "\n" ).append( "Anzahl Fehler: " ).append( cntErrors );
        // getElementsByTagName searches all descendants, so Error elements at any depth are
        // listed, one text per line.
        NodeList nlErrors = root.getElementsByTagName( "Error" );
        if(nlErrors.getLength() > 0)
        {
            r.append( "\n\n" ).append( "Fehler:" );
            for (int i = 0; i < nlErrors.getLength(); ++i)
            {
                Element elError = (Element) nlErrors.item( i );
                String txtError = elError.getTextContent();
                r.append( "\n" ).append( txtError );
            }
        }
        return r.toString();
    }

    /**
     * Kassenbuch in den Server hochladen
     *
     * @param doc    Journal-Daten
     * @param domain Domain fuer den Upload
     * @param key    Key fuer den Upload
     * @return Rückgabe des Servers
     */
    protected String upload( Document doc, String domain, String key ) throws Exception
    {
        // For training, and for test without TEST_PW, nothing is sent and "OK" is returned
        // instead.
        if(domain.equals( "training" ) || (domain.equals( "test" ) && !key.equals( TEST_PW )))
            // keine Uploads für Training oder Test
            return "OK";
        // Document darstellen
        DOMSource source = new DOMSource( doc );
        // The journal DOM is turned into a string with a plain transform and sent as the form
        // field "journal" along with domain and key.
        StringWriter w = new StringWriter();
        StreamResult res = new StreamResult( w );
        TransformerFactory.newInstance().newTransformer().transform( source, res );
        w.close();
        String xmlString = w.toString();

        URI u = new URI( "https://www.market.example/cashdeskjournal.php" );
        String body = "path=" + URLEncoder.encode( domain, StandardCharsets.UTF_8 );
        body += "&code=" + URLEncoder.encode( key, StandardCharsets.UTF_8 );
        body += "&journal=" + URLEncoder.encode( xmlString, StandardCharsets.UTF_8 );

        HttpRequest request =
                HttpRequest
                        .newBuilder( u )
                        .version( HttpClient.Version.HTTP_2 )
                        .timeout( Duration.of( 60, ChronoUnit.SECONDS ) )
                        .header( "Content-Type", "application/x-www-form-urlencoded" )
                        .POST( HttpRequest.BodyPublishers.ofString( body ) )
                        .build();

        HttpResponse<String> response =
                HttpClient
                        .newHttpClient()
                        .send( request, HttpResponse.BodyHandlers.ofString() );

        // Errors are handled as in download: a status other than 200, or a body starting with
        // "ERROR", throws.
        if(response.statusCode() != 200)
            throw new Exception( "Fehler beim Hochladen" );

        String content = response.body();

        if(content.startsWith( "ERROR" ))
        {
            throw new Exception( "Fehler beim Hochladen: " + content.substring( 6 ) );
        }

        return content;
    }

    /**
     * Eingegebenes Kürzel übernehmen
     */
    public void login()
    {
        try
        {
            // Cancel leaves the initials unchanged; otherwise they go to both this frame and
            // bookModel, and enableFields refreshes the title.
            LoginDialog dlg = new LoginDialog( this );
            dlg.showDialog();
            if(dlg.wasCanceled())
                return;
            ident = dlg.getInitals();
            bookModel.setIdent( ident );
            enableFields();
        }
        catch (Exception ex)
        {
            showErrorDialog( ex, "Fehler beim Kürzel setzen" );
        }
    }

    /**
     * Offline-Datei öffnen
     *
     * @param file Datei, die initial geöffnet werden soll - wenn null oder nicht verfügbar dann Datei-Auswahl
     */
    public void openOfflineFile( File file )
    {

        try
        {

            // A null or missing file falls back to the chooser; cancelling it leaves the model
            // unchanged.
            File fOffline = file;
            if(fOffline == null || !fOffline.exists())
                fOffline = chooseOfflineFile();
            if(fOffline != null)
            {

                Document doc = parseXML( fOffline );
                setupModel( fOffline, doc ); // Konfiguration anwenden
            }
        }
        catch (Exception ex)
        {
            showErrorDialog( ex, "Fehler beim Öffnen" );
        }
        enableFields();
    }

    /**
     * Kassenbuch oeffnen
     *
     * @param file Datei, in der das Kassenbuch steht (oder gespeichert werden soll)
     */
    public void openModel( File file ) throws Exception
    {
        // Asks for initials first, and Cancel returns without opening. A missing file passes a
        // null document to bookModel.open. The initials here are local and do not change the
        // frame's ident field.
        LoginDialog dlg = new LoginDialog( this );
        dlg.showDialog();
        if(dlg.wasCanceled())
            return;
        String ident = dlg.getInitals();
        Document doc = null;
        if(file.exists())
            doc = parseXML( file );
        bookModel.open( file, doc, ident );
        enableFields();
    }

    /**
     * Elemente je nach Status aktivieren
     */
    public void enableFields()
    {
        // The whole input panel is hidden while no journal is open, which blocks all booking.
        boolean bookEnabled = bookModel.isOpen();

        // Elemente aktivieren
        pMain.setVisible( bookEnabled );
        updateTitle();
    }

    /**
     * Titel "erneuern" (je nach Status)
     */
    protected void updateTitle()
    {
        // Appends ident, path and event name when set, each after " / ", and the event date as
        // dd.MM.yyyy after " - ".
        String title = "Unser Basar - Kasse";
        if(bookModel.getIdent() != null)
            title += " / " + bookModel.getIdent();
        if(bookModel.path != null)
            title += " / " + bookModel.path;

        if(bookModel.eventName != null)
            title += " / " + bookModel.eventName;
        if(bookModel.eventDate != null)
        {
            title += " - " + bookModel.eventDate.format( DateTimeFormatter.ofPattern( "dd.MM.yyyy" ) );
        }
        setTitle( title );
    }

    /**
     * Warenkorb-Summe aktualisieren
     */
    public void updateSum()
    {
        // A null or zero total leaves tfSum empty, which in turn makes updateReturn clear the
        // change.
        BigDecimal gesamt = bookModel.getCartSum();
        if(gesamt == null || gesamt.signum() == 0)
            tfSum.setText( null );
        else
            tfSum.setText( numFormat.format( gesamt ) );
        int count = bookModel.getCurrentCount();
        if(count == 0)
        {
            lblCountItems.setText( null );
        }
        else
        {
            // Shows the item count of the current cart as reported by getCurrentCount; zero shows
            // nothing.
            lblCountItems.setText( count + " Artikel" );
        }
        updateReturn();
    }

    /**
     * Rückgeld aktualisieren
     */
    public void updateReturn()
    {
        // tfSum is normalized but tfGiven is not, because this method runs inside tfGiven's
        // document listener. The change is given minus sum: given 20 and sum 12.50 shows 7.50, and
        // it goes negative while too little is given. If either value is missing or zero, the
        // field is cleared.
        BigDecimal decSum = getDecimal( tfSum );
        BigDecimal decGiven = getDecimal( tfGiven, false, false );

        if(decSum == null || decSum.signum() == 0 || decGiven == null || decGiven.signum() == 0)
            tfReturn.setText( null );
        else
        {
            BigDecimal diff = decGiven.subtract( decSum );
            tfReturn.setText( numFormat.format( diff ) );
        }
    }

    /**
     * Programm beenden
     */
    public void onClose()
    {
        // With cart entries the user must confirm, and No keeps the window open; otherwise the
        // window is disposed at once.
        if(bookModel.hasCartEntries())
        {
            int choose = JOptionPane.showConfirmDialog(
                    pMain,
                    "Es ist noch ein Warenkorb offen.\nWollen Sie beenden ohne diesen zu buchen?",
                    "Beenden",
                    JOptionPane.YES_NO_OPTION );
            if(choose == JOptionPane.YES_OPTION)
                dispose();
        }
        else
            dispose();
    }

    /**
     * Nummer im Tabellen-Eintrag stornieren
     */
    public void handleCancelLine()
    {
        // Removes the selected cart row; with no selection nothing happens.
        int selectedRow = tblEntries.getSelectedRow();
        if(selectedRow == -1)
            return;
        bookModel.cancelCartEntry( selectedRow );
    }

    /**
     * Preis der gewählten Zeile im Warenkorb ändern
     */
    public void editTableEntry()
    {
        int selectedRow = tblEntries.getSelectedRow();
        // Stops when no row is selected or the row is beyond the cart list, because the table row
        // index is used directly as the list index.
        if(selectedRow == -1 || selectedRow >= bookModel.cartEntries.size())
            return;

        CartEntry editEntry = bookModel.cartEntries.get( selectedRow );
        if(editEntry == null)
            return;
        EditPriceDialog dlg = new EditPriceDialog( this, editEntry );
        dlg.showDialog();
        if(dlg.wasCanceled())
            return;
        // The price from the dialog becomes the entry's new sold price.
        bookModel.changeCartSoldPrice( editEntry, dlg.getPrice() );
        // Clearing the inputs and selection is deferred until the current event has been handled.
        SwingUtilities.invokeLater(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handleClearLine( null );
                    }
                } );
    }

    /**
     * Basisverzeichnis anlegen
     */
    protected void initBaseWorkingDir() throws Exception
    {
        // Event directories live under the ProgramData environment directory. If the variable is
        // unset, File(null, child) resolves "lorrevik" against the current directory.
        String dirName = System.getenv( "ProgramData" );
        // mkdirs also creates missing parent folders; if it fails, the exception goes to init,
        // which shows it and ends the program.
        baseWorkingDir = new File( dirName, "lorrevik" );
        if(!baseWorkingDir.exists())
        {
            if(!baseWorkingDir.mkdirs())
                throw new Exception( "Verzeichnis " + baseWorkingDir.getAbsolutePath() + " kann nicht erstellt werden" );
        }
    }

    /**
     * Kassenbücher finden, deren Basar-Datum nicht vor dateLimit liegt
     */
    protected List<BookModel> findModels( LocalDate dateLimit )
    {
        List<BookModel> result = new ArrayList<>();
        // listFiles returns null when the base folder cannot be listed, which gives an empty
        // result.
        File[] dirs = baseWorkingDir.listFiles();
        if(dirs == null)
            return result;
        // Each subfolder that has a journal file is a candidate; a folder whose journal cannot be
        // parsed or opened is skipped without a message.
        for (File curDir : dirs)
        {
            if(!curDir.isDirectory())
                continue;
            File journalFile = new File( curDir, "LorreVikJournal.ubj" );
            if(!journalFile.exists())
                continue;
            try
            {
                Document journalDoc = parseXML( journalFile );
                BookModel curModel = new BookModel();
                // A temporary model reads the journal only for its event date; folders with no
                // date, or a date before the limit, are skipped.
                curModel.readJournal( journalDoc );
                // prüfen, ob Datum passt
                if(curModel.getEventDate() == null
                        || curModel.getEventDate().isBefore( dateLimit ))
                    continue;
                // The returned model loads the stored event file when present, ignoring its
                // errors, then opens the journal through openWithoutWriting with the current
                // ident.
                BookModel resultModel = new BookModel();
                File offFile = new File( curDir, "LorreVikOffline.ubo" );
                if(offFile.exists())
                {
                    try
                    {
                        Document confDoc = parseXML( offFile );
                        resultModel.init( offFile.getName(), confDoc );
                    }
                    catch (Exception eConf)
                    {
                        // silent
                    }
                }
                resultModel.openWithoutWriting( journalFile, journalDoc, ident );
                result.add( resultModel );
            }
            catch (Exception ex)
            {

            }

        }
        return result;
    }

    /**
     * prüfen, dass kein Warenkorb offen ist: Wenn offen -> false, sonst true
     */
    public boolean ensureCartIsEmpty()
    {
        // Warenkorb darf nicht offen sein
        if(bookModel.hasCartEntries())
        {
            // Menu actions that load, replace or export data call this first; an open cart blocks
            // them with a warning.
            JOptionPane.showMessageDialog(
                    pMain,
                    "Es sind noch Einträge im Warenkorb. Bitte schließen Sie zuerst den Warekorb ab.", "Warenkorb",
                    JOptionPane.WARNING_MESSAGE );
            return false;
        }
        return true;
    }

    /**
     * Fehler in Dialog ausgeben
     */
    protected void showErrorDialog( Exception ex, String title )
    {
        // The stack trace is captured as text; if that fails, only the plain message is shown.
        String stackTrace = null;
        try
        {
            StringWriter w = new StringWriter();
            PrintWriter pw = new PrintWriter( w );
            ex.printStackTrace( pw );
            pw.close();
            stackTrace = w.toString();
        }
        catch (Exception ex1)
        {
        }

        if(stackTrace == null)
            JOptionPane.showMessageDialog(
                    pMain,
                    ex.getLocalizedMessage(),
                    title,
                    JOptionPane.ERROR_MESSAGE );
        else
        {
            String[] dlgBtns = new String[]{"OK", "Details"};
            int cDisplay = JOptionPane.showOptionDialog(
                    this, // parent component
                    ex.getLocalizedMessage(), // message
                    title, // title
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null, // Icon
                    dlgBtns, // Buttons
                    dlgBtns[0] // default Button
            );
            // Choosing "Details" (index 1) shows the full trace, titled with the exception's
            // message.
            if(cDisplay == 1)
                JOptionPane.showMessageDialog(
                        pMain,
                        stackTrace,
                        ex.getLocalizedMessage(),
                        JOptionPane.ERROR_MESSAGE );

        }
    }

    // ==============================================================================================
    // inner classes

    /**
     * Aktion zum Programm beenden
     */
    public class ActionClose extends AbstractAction
    {

        public ActionClose()
        {
            // The menu entry uses onClose, the same check as the window's close button.
            super( "Programm beenden" );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            onClose();
        }
    }

    /**
     * Action zum Schreiben des Kassenbuches
     */
    public class ActionCopyJournal extends AbstractAction implements TableModelListener
    {

        public ActionCopyJournal()
        {
            super( "Kassenbuch-Datei schreiben ..." );
            // The enabled state is set at creation and refreshed by tableChanged, which initMenu
            // registers on bookModel.
            setEnabled( bookModel.isOpen() );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Export is refused while a cart is open.
            if(!ensureCartIsEmpty())
                return;
            onWriteOutJournal();
        }

        @Override
        public void tableChanged( TableModelEvent e )
        {
            setEnabled( bookModel.isOpen() );
        }

    }

    /**
     * Action zum Hochladen des Kassenbuches
     */
    public class ActionUploadJournal extends AbstractAction implements TableModelListener
    {

        public ActionUploadJournal()
        {
            super( "Kassenbuch-Daten hochladen ..." );
            setEnabled( bookModel.isOpen() );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Upload is refused while a cart is open, so only cashed bookings are sent.
            if(!ensureCartIsEmpty())
                return;
            onUploadJournal();
        }

        @Override
        public void tableChanged( TableModelEvent e )
        {
            setEnabled( bookModel.isOpen() );
        }
    }

    /**
     * Aktion zum Anzeigen des Kassenbuches
     */
    public class ActionShowJournal extends AbstractAction implements TableModelListener
    {

        public ActionShowJournal()
        {
            super( "Kassenbuch anzeigen ..." );
            // Viewing needs only an open journal; an open cart does not block it.
            setEnabled( bookModel.isOpen() );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            onShowJournal();
        }

        @Override
        public void tableChanged( TableModelEvent e )
        {
            setEnabled( bookModel.isOpen() );
        }

    }

    /**
     * Action zum Öffnen des Journals
     */
    public class ActionOpen extends AbstractAction
    {

        public ActionOpen()
        {
            // Loads from the fixed paths that open() uses.
            super( "Öffnen ..." );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            open();
        }

    }

    /**
     * Auftrag zum Einlesen einer Datei
     */
    public class ActionReadOffline extends AbstractAction
    {

        public ActionReadOffline()
        {
            super( "Basar-Datei einlesen ..." );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Loading new event data needs an empty cart, since readDocument replaces the shown
            // model.
            if(!ensureCartIsEmpty())
                return;
            readOfflineFile();
        }

    }

    /**
     * Auftrag zum Herunterladen der Basar-Daten
     */
    public class DownloadEvent extends AbstractAction
    {
        public DownloadEvent()
        {
            super( "Basar-Daten herunterladen ..." );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // The same empty-cart check guards downloading, which also replaces the shown model.
            if(!ensureCartIsEmpty())
                return;
            downloadFile();
        }
    }

    /**
     * Action zum Übernehmen des Kürzels
     */
    public class ActionLogin extends AbstractAction
    {
        public ActionLogin()
        {
            super( "Kürzel ändern ..." );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Changes the cashier initials used for later bookings and shown in the title.
            login();
        }

    }

    /**
     * Aktion um aktuellen Warenkorb zu löschen
     */
    public class ActionCancel extends AbstractAction implements TableModelListener
    {

        public ActionCancel()
        {
            super( "Warenkorb leeren" );
            // Enabled only while the cart has entries, re-checked on every model change.
            setEnabled( bookModel.hasCartEntries() );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Drops all cart entries and resets inputs, sum and change; the confirmation message
            // is shown in red.
            bookModel.cancelCartEntries();
            tfNumber.setText( null );
            tfItemNum.setText( null );
            tfPrice.setText( null );
            tfGiven.setText( null );
            updateSum();
            updateReturn();
            lblMessage.setText( "Warenkorb geleert" );
            lblMessage.setForeground( Color.RED );
            lblChecksum.setText( null );
            lblLastPrice.setText( null );
            tfNumber.requestFocus();
        }

        @Override
        public void tableChanged( TableModelEvent e )
        {
            setEnabled( bookModel.hasCartEntries() );
        }
    }

    /**
     * Aktion zum Freischalten einer neuen Verkäufer-Nummer
     */
    public class ActionNewNumber extends AbstractAction implements TableModelListener
    {

        public ActionNewNumber()
        {
            super( "Neue Verkäufer-Nummer ..." );
            setEnabled( bookModel.isOpen() );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // A number entered in the dialog is unlocked in bookModel via allowNumber; a null
            // number only returns focus to the seller field.
            NewNumberDialog dlg = new NewNumberDialog( MainFrame.this );
            dlg.showDialog();
            if(dlg.wasCanceled())
                return;
            Integer newNum = dlg.getNumber();
            if(newNum != null)
            {
                bookModel.allowNumber( newNum );
                lblMessage.setText( "Verkäufer-Nummer " + newNum + " freigeschaltet" );
                lblMessage.setForeground( Color.RED );
            }
            tfNumber.requestFocus();
        }

        @Override
        public void tableChanged( TableModelEvent e )
        {
            setEnabled( bookModel.isOpen() );
        }
    }

    /**
     * Version anzeigen
     */
    public class ActionAbout extends AbstractAction
    {
        public ActionAbout()
        {
            super( "Über Unser Basar - Kasse ..." );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // The text is HTML, so the dialog label renders the bold heading and paragraphs.
            String about = "<html><p><b>Kassen-Programm für LorreVik</b></p>";
            about += "<p/>";
            about += "<p>Version " + VERSION_NR + "</p>";
            about += "<p>www.market.example</p>";
            about += "</html>";
            JOptionPane.showMessageDialog(
                    pMain,
                    about,
                    "Über Unser Basar - Kasse",
                    JOptionPane.INFORMATION_MESSAGE );
        }
    }

    /**
     * Static because it uses no frame state. It tries the desktop browser first and, if that is
     * unsupported or fails, runs xdg-open with the manual's address; failures of both are ignored.
     */
    public static class ActionManual extends AbstractAction
    {
        public ActionManual()
        {
            super( "Handbuch ..." );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            String url = "https://www.market.example/help/ComputerKasse.pdf";
            boolean blnOpen = false;
            if(Desktop.isDesktopSupported())
            {
                Desktop oDesktop = Desktop.getDesktop();
                // try to launch browser
                try
                {
                    oDesktop.browse( new URI( url ) );
                    blnOpen = true;
                }
                catch (Exception ex)
                {
                }
            }

            // blnOpen stays false when Desktop is unsupported or browse threw, which triggers the
            // xdg-open fallback.
            if(!blnOpen)
            {
                Runtime oRuntime = Runtime.getRuntime();
                try
                {
                    oRuntime.exec( "xdg-open " + url );
                }
                catch (IOException ex)
                {
                }
            }
        }
    }

}
