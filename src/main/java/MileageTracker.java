/*
 * Runs a MIDP mileage log. Users keep a list of clients, record trips against them with a date,
 * odometer readings and a distance, and view monthly and yearly totals on a report screen; they
 * can also pass a report to a MileageSender thread to be emailed. Startup takes two passes through
 * run(): the first shows a splash screen, and the second loads settings, clients and mileages from
 * the record store and builds every screen. After startup, handleCommand drives the app. The mode
 * field records which flow the user is in, and navigationStack holds the screens that Back returns
 * to. Each add, edit or delete re-sorts the in-memory Vector and rewrites the whole clients or
 * mileage store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * This one object is the Runnable for both startup passes, the CommandListener for every screen
 * and the ItemStateListener for the mileage form, so all UI events arrive at handleCommand or
 * itemStateChanged here.
 */
public class MileageTracker extends MIDlet implements Runnable, CommandListener, ItemStateListener 
{
    /**
     * Help topic titles, index-aligned with helpTexts, because showHelpTopic reads both arrays
     * with the same index. The array is static, and run() blanks entry 3 when email is disabled.
     * That hides the topic from the help list and shifts later list positions, which the help
     * branch of handleCommand corrects for.
     */
    private static String[]  menuItems
        = {"Clients", "Mileage", "Viewing Mileage", "Email Data", "Settings" };

    /**
     * Help bodies in the same order as menuItems. The two arrays must keep the same length and
     * order, since one topic index reads both.
     */
    private static final String helpTexts[] = {

        // Clients help:
        "To track a mileage you need to assign it a client.\n\nTo create a new client select Clients > New. Enter a name for your client and select 'Save'.\n\nTo edit an existing client name select Clients > Edit. Select the client you want to edit, update the name and select 'Save'.\n\nTo delete a client select Clients > Delete. Select the client you want to delete, and confirm deletion. Note. all mileages associated with the client will also be deleted.",

        // Mileage help:
        "To track a mileage you need to have created a client to assign it to, see the Clients help section for details on how to do this.\n\nTo create a new mileage select Mileage > New then select the client you want to assign it to. The next form allows you to edit the date for mileage and the distance.\n\nTo efficiently use the Mileage Tracker you should enter your start and end odometer readings.\n\nWhen you've finished select 'Save'.\n\nTo edit an existing mileage select Mileage > Edit. Select the client and then the mileage you want to edit. The next form allows you to edit the mileage and odometer readings. Select 'Save' when you have finished.\n\nTo delete a mileage select Mileage > Delete. Select the client and then the mileage you want to delete. Confirm the deletion to delete the mileage.",

        // View Mileage help:
        "There are a number of different ways in which you can view your mileage data. These are accessed through the View Mileage menu.\n\nThis Month/Last Month\nThese display all mileages for a selected client for the current month or previous month.\n\nThis Month (all)/Last Month (all)\nThese views display the total mileage for all clients for the current or previous month.\n\nThis Year (all)/Last Year(all)\nThese views display the total mileage for all clients for the current or previous year.",

        // Email Data Help:
        "You can email your mileage data straight to your inbox using the Email Data option.\n\nFirst enter your email address and select 'Continue'. Next select the data view (and client) you want to email and select 'Continue'.\n\nThe application will then try to connect to the internet and send your data.\n\nYour handset must be correctly setup in order to use this function, please contact your network provider for support on setting up your phone.\n\nFor the email export you will only be charged for the cost of the data transfer.\n\n",

        // Settings help:
        "The Settings form allows you to change the distance unit to either miles or kilometers, set the starting month for the year and set the date format.\n\nThe starting month affects when the year starts and ends when viewing yearly mileage.\n\nWhen you have made your changes select 'Save' or select 'Cancel' to return to the main menu without saving."
    }; 

    /**
     * These text fields are filled in constructorMainApp. When AppConfig.formatText is set, each
     * is passed through TextFormatter.format with AppConfig.textFooter before being shown.
     */
    private String          aboutText;

    private String          noClientsText;

    private String          noMileageText;

    private String          emailIntroText;

    /**
     * Shown by isDuplicateClientName when the entered name matches another client regardless of
     * case and surrounding spaces.
     */
    private String          duplicateClientText;

    /**
     * Shown by validateDistance for any blank, unparsable, zero or negative distance.
     */
    private String          invalidDistanceText;

    /**
     * Flow codes kept in mode. The high nibble names the area (0x10 clients, 0x20 mileage, 0x40
     * viewing, 0x80 email) and the low nibble the action. EMAIL_THIS_MONTH to EMAIL_LAST_YEAR_ALL
     * (0x81 to 0x86) follow the same order as THIS_MONTH to LAST_YEAR_ALL (0x41 to 0x46). Every
     * email code carries the 0x80 bit, which handleCommand tests to keep a flow in email mode.
     */
    private static final int        CLIENTS_MENU = 0x10,
                                    NEW_CLIENT = 0x11, 
                                    UPDATE_CLIENT = 0x12, 
                                    DELETE_CLIENT = 0x13,

                                    MILEAGE_MENU = 0x20,
                                    NEW_MILEAGE = 0x21, 
                                    UPDATE_MILEAGE = 0x22, 
                                    DELETE_MILEAGE = 0x23,

                                    VIEW_MILEAGE_MENU = 0x40,
                                    THIS_MONTH = 0x41, 
                                    LAST_MONTH = 0x42,
                                    THIS_MONTH_ALL = 0x43,
                                    LAST_MONTH_ALL = 0x44,
                                    THIS_YEAR_ALL = 0x45,
                                    LAST_YEAR_ALL = 0x46,

                                    EMAIL_DATA = 0x80,
                                    EMAIL_THIS_MONTH = 0x81, 
                                    EMAIL_LAST_MONTH = 0x82,
                                    EMAIL_THIS_MONTH_ALL = 0x83,
                                    EMAIL_LAST_MONTH_ALL = 0x84,
                                    EMAIL_THIS_YEAR_ALL = 0x85,
                                    EMAIL_LAST_YEAR_ALL = 0x86;

    /**
     * Set by menu selections in handleCommand, then read by the save, confirm, report and send
     * code further along the same flow to decide what to do.
     */
    private int             mode;
    /**
     * clients is kept in name order and mileageRecords newest first, each re-sorted on every save.
     * Sorting and loading replace both with new Vectors, so any held reference to an old Vector
     * goes stale. filteredRecords holds the selected client's mileages in exactly the order the
     * record selector lists them.
     */
    private Vector          clients, mileageRecords, filteredRecords;
    /**
     * The two next-id counters only increase and are persisted after each save, so ids are not
     * reissued after deletions. The selected values record the latest choice made in the client
     * and record selectors. The save, delete and report steps that follow in the same flow read
     * them.
     */
    private int             nextClientId, nextMileageId, selectedClientIndex,
                            selectedClientId, selectedRecordIndex;
    /**
     * Name of the client picked in the selector, used only in month report titles.
     */
    private String	    selectedClientName;
    private Calendar        calendar;
    /**
     * Address read from the record store at startup, used only as the email field's starting text.
     */
    private String          defaultEmail;
    /**
     * Both name arrays are indexed by Calendar.MONTH, where 0 is January and 11 is December.
     */
    private String[]        shortMonthNames;
    private String[]        monthNames;

    // displays, commands, forms and menus:
    private Display         display;
    /**
     * All of these except exitCommand are created in the second startup pass of run(). Back and
     * Cancel are handled by one branch in handleCommand, so they behave the same on every screen.
     */
    private Command         exitCommand, backCommand, continueCommand,
                            cancelCommand, saveCommand, yesCommand,
                            noCommand, selectCommand;
    /**
     * Shown during startup and again during every email send. run() adds Back to it, and the
     * listener is attached just before each send so that Back can wait for the sender thread.
     */
    private LoadingScreen   loadingScreen;
    private SplashScreen    splashScreen;
    /**
     * The fixed menus are built once in run(). selectClientMenu and selectRecordMenu are rebuilt
     * every time they are shown, so their positions line up with this.clients and filteredRecords.
     */
    private List            mainMenu, viewMileageMenu, editMileageMenu, 
                            clientsMenu, selectClientMenu, selectRecordMenu,
                            helpMenu;
    /**
     * Built once and shown with setCurrent(alert) alone. MIDP then returns to the screen that was
     * current before once the alert is dismissed.
     */
    private Alert           aboutAlert, noClientsAlert, noMileageAlert;
    private Image           exitIcon, aboutIcon, helpIcon, editIcon,
                            viewIcon, clientsIcon, clientIcon, sendIcon,
                            settingsIcon;
    /**
     * helpTopicForm is rebuilt for each topic. The other forms are built once and reused, with
     * their fields reset or filled by the handler that opens them.
     */
    private Form            clientForm, confirmForm, mileageForm, emailForm,
                            helpTopicForm, settingsForm;
    /**
     * clientNameField and the mileage fields are shared by the add and edit flows. handleCommand
     * clears or fills them before showing their form.
     */
    private TextField       clientNameField, distanceField, odoStartField,
                            odoEndField, emailField;
    private DateField       dateField;
    private ReportScreen    reportScreen;
    /**
     * Settings choices. Unit and date format are index 0 or 1, and the month group's index is a
     * month number; the settings save branch maps them back onto the fields.
     */
    private ChoiceGroup     distanceUnitGroup, yearMonthGroup, dateFormatGroup;

    // navigation:
    private Stack           navigationStack;

    // settings:
    private int             yearStartMonth;
    /**
     * Display settings read by the report builders and formatDate. Their saved copies live in the
     * distance_unit and us_date stores, written together with year_offset for yearStartMonth.
     */
    private boolean         useKilometers, useUsDate;

    // threading:
    // a worker thread is used for sending a report:
    private MileageSender   reportThread;

    // debug:
    private boolean         debugLogging;

    // Global for startup Phase:
    private int 	    startupPhase;


    //*************************************************************************
    // run method.
    // responsible for:
    //  - showing the splash screen (phase 1)
    //  - initialising the application's state and building the ui
    //*************************************************************************
    public void run()
    {
        // constructorMainApp sets phase 1. Any other value, such as the 0 set by beginStartup,
        // takes the initialisation branch. The two passes must therefore run in that order, since
        // the second stops the splash screen the first created.
        if(this.startupPhase == 1)
        {
            // The splash screen is given this MIDlet, run through start, showFor with 4000 and
            // hide, and then made current. The second pass stops it and drops the reference.
            this.splashScreen = new SplashScreen(this);

            this.splashScreen.start();
            this.splashScreen.showFor(4000);
            this.splashScreen.hide();

            display.setCurrent(this.splashScreen);
        }
        else
        {
            // stop the splash screen:
            this.splashScreen.stop();
            // Dropping the reference and requesting a collection lets the splash screen be
            // reclaimed before the records and screens below are allocated.
            this.splashScreen = null;

            System.gc();

            this.navigationStack = new Stack();
            // Both counters start at 0. loadClients and loadMileages replace them with the
            // persisted last-id values when those stores exist.
            this.nextClientId = this.nextMileageId = 0;

            // Load from RMS:
            this.defaultEmail = loadEmailAddress();

            // set up persistence store:
            this.clients = new Vector();
            this.mileageRecords = new Vector();
            // The calendar is captured once here and nothing in this class moves it. Every
            // this-month, last-month or year report therefore works from the month and year
            // current when the application started, not when the report is opened.
            this.calendar = Calendar.getInstance();

            // load settings:
            loadSettings();

            // load persistent records:
            loadClients();
            // Settings, clients and mileages must all be loaded before the screens below are
            // built. The settings choice groups are preselected from the loaded values, and the
            // selectors and alerts depend on the clients Vector.
            loadMileages();

            // initialise commands:
            this.backCommand = new Command("Back", Command.BACK, 0);
            // exitCommand is not created here. constructorMainApp creates it before starting the
            // first pass, and this branch adds it to most screens when AppConfig.showExitCommand
            // is set.
            this.continueCommand = new Command("Continue", Command.SCREEN, 0);
            // Cancel goes through the same branch as Back, which pops the navigation stack. A
            // cancelled form therefore returns to the screen that opened it without saving
            // anything.
            this.cancelCommand = new Command("Cancel", Command.BACK, 1);
            this.saveCommand = new Command("Save", Command.SCREEN, 1);
            this.yesCommand = new Command("Yes", Command.SCREEN, 0);
            this.noCommand = new Command("No", Command.BACK, 0);
            this.selectCommand = new Command("Select", Command.SCREEN, 0);
            // Back on the loading screen while a report is sent waits for the send, see
            // handleCommand.
            this.loadingScreen.addCommand(this.backCommand);

            // initialise report screen:
            this.reportScreen = new ReportScreen();

            // reportScreen is one shared instance. Each show report method resets it and sets a
            // new title and rows before making it current.
            if(AppConfig.showExitCommand)
            {
                this.reportScreen.addCommand(this.exitCommand);
            }

            this.reportScreen.addCommand(this.backCommand);
            this.reportScreen.setCommandListener(this);

            try
            {
                // initialise resources if required:
                if(!AppConfig.iconSet.equals("none"))
                {
                    // Each path is built from AppConfig.iconSet. With iconSet none, every icon
                    // field stays null and the List.append calls below pass a null image, giving
                    // text-only entries. If one load throws, the catch leaves the icons loaded
                    // before it in place and the rest null.
                    this.clientsIcon = Image.createImage("/icons_"+AppConfig.iconSet+"/clients.png");
                    this.clientIcon = Image.createImage("/icons_"+AppConfig.iconSet+"/client.png");
                    this.exitIcon = Image.createImage("/icons_"+AppConfig.iconSet+"/exit.png");
                    this.aboutIcon = Image.createImage("/icons_"+AppConfig.iconSet+"/about.png");
                    this.helpIcon = Image.createImage("/icons_"+AppConfig.iconSet+"/help.png");
                    this.editIcon = Image.createImage("/icons_"+AppConfig.iconSet+"/edit.png");
                    this.viewIcon = Image.createImage("/icons_"+AppConfig.iconSet+"/view.png");
                    this.sendIcon = Image.createImage("/icons_"+AppConfig.iconSet+"/send.png");
                    this.settingsIcon = Image.createImage("/icons_"+AppConfig.iconSet+"/settings.png");
                }
            }
            catch(Exception iex)
            {
                System.out.println("Unable to load icons:"+iex.toString());
                iex.printStackTrace();
            }


            // initialise the main menu:
            this.mainMenu = new List("Mileage Tracker", Choice.IMPLICIT);
            // The optional Select command is handled exactly like List.SELECT_COMMAND: both read
            // the list's selected index and text.
            if(AppConfig.showSelectCommand)
            {
                this.mainMenu.addCommand(this.selectCommand);
            }

            if(AppConfig.showExitCommand)
            {
                this.mainMenu.addCommand(this.exitCommand);
            }
            this.mainMenu.setCommandListener(this);
            // handleCommand dispatches on the trimmed label compared with plain words such as
            // clients, not on the position. Dispatch therefore only works while
            // AppConfig.itemPrefix trims to nothing. Email Data is appended only when email is
            // enabled, so later positions differ between builds.
            this.mainMenu.append(AppConfig.itemPrefix+"Clients", this.clientsIcon);
            this.mainMenu.append(AppConfig.itemPrefix+"Mileage", this.editIcon);
            this.mainMenu.append(AppConfig.itemPrefix+"View Mileage", this.viewIcon);
            if(AppConfig.emailEnabled)
            {
                this.mainMenu.append(AppConfig.itemPrefix+"Email Data", this.sendIcon);
            }
            this.mainMenu.append(AppConfig.itemPrefix+"Settings", this.settingsIcon);
            this.mainMenu.append(AppConfig.itemPrefix+"Help", this.helpIcon);
            this.mainMenu.append(AppConfig.itemPrefix+"About", this.aboutIcon);
            this.mainMenu.append(AppConfig.itemPrefix+"Exit", this.exitIcon);


            // initialise about alert:
            this.aboutAlert = new Alert("About MyMileage",AppConfig.formatText?
                            TextFormatter.format(this.aboutText, AppConfig.textFooter):this.aboutText, null, AlertType.INFO);
            // Alert.FOREVER makes each of these alerts wait for the user instead of timing out.
            this.aboutAlert.setTimeout(Alert.FOREVER);


            // initialise No Clients alert:
            this.noClientsAlert = new Alert("No Clients",AppConfig.formatText?
                            TextFormatter.format(this.noClientsText, AppConfig.textFooter):this.noClientsText,
                            null, AlertType.INFO);
            this.noClientsAlert.setTimeout(Alert.FOREVER);

            // initialise No Mileage alert:
            this.noMileageAlert = new Alert("No Mileage Records",AppConfig.formatText?
                            TextFormatter.format(this.noMileageText, AppConfig.textFooter):this.noMileageText,
                            null, AlertType.INFO);
            this.noMileageAlert.setTimeout(Alert.FOREVER);


            // initialise confirmForm:
            this.confirmForm = new Form("Are you sure?");
            if(AppConfig.showExitCommand)
            {
                this.confirmForm.addCommand(this.exitCommand);
            }
            this.confirmForm.addCommand(this.yesCommand);
            this.confirmForm.addCommand(this.noCommand);
            this.confirmForm.setCommandListener(this);
            // The form keeps exactly one item. Each delete flow replaces it with delete(0)
            // followed by append, so any extra item added here would change which item those calls
            // remove.
            this.confirmForm.append("Are you sure?");


            // initialise view mileage menu:
            this.viewMileageMenu = new List("View Mileage", Choice.IMPLICIT);
            if(AppConfig.showSelectCommand)
            {
                this.viewMileageMenu.addCommand(this.selectCommand);
            }

            if(AppConfig.showExitCommand)
            {
                this.viewMileageMenu.addCommand(this.exitCommand);
            }
            this.viewMileageMenu.addCommand(this.backCommand);
            this.viewMileageMenu.setCommandListener(this);
            // Viewing and emailing share this list. handleCommand retitles it View Mileage or Send
            // Mileage and tells the two apart by the email bit in mode. The six entries lead to
            // THIS_MONTH through LAST_YEAR_ALL or to their EMAIL_ counterparts.
            this.viewMileageMenu.append(AppConfig.itemPrefix+"This Month", this.viewIcon);
            this.viewMileageMenu.append(AppConfig.itemPrefix+"Last Month", this.viewIcon);
            this.viewMileageMenu.append(AppConfig.itemPrefix+"This Month (all)", this.viewIcon);
            this.viewMileageMenu.append(AppConfig.itemPrefix+"Last Month (all)", this.viewIcon);
            this.viewMileageMenu.append(AppConfig.itemPrefix+"This Year (all)", this.viewIcon);
            this.viewMileageMenu.append(AppConfig.itemPrefix+"Last Year (all)", this.viewIcon);


            // initialise edit mileage menu:
            this.editMileageMenu = new List("Edit Mileage", Choice.IMPLICIT);

            if(AppConfig.showSelectCommand)
            {
                this.editMileageMenu.addCommand(this.selectCommand);
            }

            if(AppConfig.showExitCommand)
            {
                this.editMileageMenu.addCommand(this.exitCommand);
            }
            this.editMileageMenu.addCommand(this.backCommand);

            this.editMileageMenu.setCommandListener(this);
            // Only the trimmed texts new and edit are matched; any other entry is treated as
            // delete by handleCommand.
            this.editMileageMenu.append(AppConfig.itemPrefix+"New", this.editIcon);
            this.editMileageMenu.append(AppConfig.itemPrefix+"Edit", this.editIcon);
            this.editMileageMenu.append(AppConfig.itemPrefix+"Delete", this.editIcon);

            // initialise clients menu:
            this.clientsMenu = new List("Clients", Choice.IMPLICIT);
            if(AppConfig.showSelectCommand)
            {
                this.clientsMenu.addCommand(this.selectCommand);
            }

            if(AppConfig.showExitCommand)
            {
                this.clientsMenu.addCommand(this.exitCommand);
            }

            this.clientsMenu.addCommand(this.backCommand);
            this.clientsMenu.setCommandListener(this);
            // New opens clientForm with a cleared name. Edit and Delete go through the client
            // selector, and Edit then fills the form with the chosen client's name.
            this.clientsMenu.append(AppConfig.itemPrefix+"New", this.clientsIcon);
            this.clientsMenu.append(AppConfig.itemPrefix+"Edit", this.clientsIcon);
            this.clientsMenu.append(AppConfig.itemPrefix+"Delete", this.clientsIcon);

            // initialise client form:
            this.clientForm = new Form("New Client");
            if(AppConfig.showExitCommand)
            {
                this.clientForm.addCommand(this.exitCommand);
            }
            this.clientForm.addCommand(this.cancelCommand);
            this.clientForm.addCommand(this.saveCommand);
            this.clientForm.setCommandListener(this);
            
            // The field caps names at 30 characters. validateClientName trims them and rejects
            // empty ones before anything is stored.
            this.clientNameField = new TextField("Client Name", "", 30, TextField.ANY);
            this.clientForm.append(this.clientNameField);


            // initialise mileage form:
            this.mileageForm = new Form("New Mileage");
            if(AppConfig.showExitCommand)
            {
                this.mileageForm.addCommand(this.exitCommand);
            }
            this.mileageForm.addCommand(this.cancelCommand);
            this.mileageForm.addCommand(this.saveCommand);
            this.mileageForm.setCommandListener(this);
            // Registering the listener makes every change to either odometer field recompute the
            // distance through itemStateChanged and recalcDistance.
            this.mileageForm.setItemStateListener(this);
            this.dateField = new DateField("Date", DateField.DATE);
            // NUMERIC fields of at most 8 characters keep parsed values within int range. A blank
            // field fails to parse and is stored as 0 by addMileage and updateMileage.
            this.distanceField = new TextField("Distance", "", 8, TextField.NUMERIC);
            this.odoStartField = new TextField("Odo. Start", "", 8, TextField.NUMERIC);
            this.odoEndField = new TextField("Odo. End", "", 8, TextField.NUMERIC);
            this.mileageForm.append(this.dateField);
            this.mileageForm.append(this.odoStartField);
            this.mileageForm.append(this.odoEndField);
            this.mileageForm.append(this.distanceField);


            // initialise settings form:
            this.settingsForm = new Form("Settings");
            this.settingsForm.addCommand(this.saveCommand);
            this.settingsForm.addCommand(this.cancelCommand);
            this.settingsForm.setCommandListener(this);

            // Index 0 is miles and 1 is kilometres; preselected from useKilometers here and mapped
            // back in the settings save branch.
            this.distanceUnitGroup = new ChoiceGroup("Distance unit", Choice.EXCLUSIVE);
            this.distanceUnitGroup.append(" Miles", null);
            this.distanceUnitGroup.append(" Kilometers", null);
            // update UI with last saved choice:
            this.distanceUnitGroup.setSelectedIndex(this.useKilometers?1:0, true);

            // Entries follow monthNames, so the selected index is a Calendar month number from 0
            // to 11. It is stored unchanged as yearStartMonth.
            this.yearMonthGroup = new ChoiceGroup("Year starting month", Choice.EXCLUSIVE);
            for(int i=0; i<this.monthNames.length; i++)
            {
                this.yearMonthGroup.append(" "+this.monthNames[i], null);
            }
            // update UI with last saved choice:
            this.yearMonthGroup.setSelectedIndex(this.yearStartMonth, true);

            // Index 0 is day first and 1 is month first, matching useUsDate as read by formatDate.
            this.dateFormatGroup = new ChoiceGroup("Date Format", Choice.EXCLUSIVE);
            this.dateFormatGroup.append(" DD/MM/YY", null);
            this.dateFormatGroup.append(" MM/DD/YY", null);
            // update UI with last saved choice:
            this.dateFormatGroup.setSelectedIndex(this.useUsDate?1:0, true);

            this.settingsForm.append(this.distanceUnitGroup);
            this.settingsForm.append(this.yearMonthGroup);
            this.settingsForm.append(this.dateFormatGroup);


            // initialise email form / menu:
            if(AppConfig.emailEnabled)
            {
                // Built only when email is enabled. Otherwise emailForm and emailField stay null,
                // the main menu has no Email Data entry, and the else branch blanks the email help
                // title.
                this.emailForm = new Form("Email Data");
                if(AppConfig.showExitCommand)
                {
                    this.emailForm.addCommand(this.exitCommand);
                }
                this.emailForm.addCommand(this.backCommand);
                this.emailForm.addCommand(this.continueCommand);
                this.emailForm.setCommandListener(this);

                this.emailForm.append(AppConfig.formatText?TextFormatter.format(this.emailIntroText, AppConfig.textFooter):this.emailIntroText);
                // The field starts with the address saved by the last Continue on this form, as
                // read by loadEmailAddress, and accepts up to 40 characters.
                this.emailField = new TextField("Email Address", this.defaultEmail, 40, TextField.EMAILADDR);
                this.emailForm.append(this.emailField);
            }
            else
            {
                // remove the menu item if email is not enabled:
                menuItems[3] = "";
            }

            // initialise help menu:
            this.helpMenu = new List("Help", Choice.IMPLICIT);
            this.helpMenu.addCommand(this.backCommand);
            if(AppConfig.showExitCommand)
            {
                this.helpMenu.addCommand(this.exitCommand);
            }

            if(AppConfig.showSelectCommand)
            {
                this.helpMenu.addCommand(this.selectCommand);
            }
            this.helpMenu.setCommandListener(this);
            // Blank titles are skipped. With email disabled the list therefore has four entries,
            // and list positions from 3 onward are one less than their menuItems index.
            for(int i=0; i<menuItems.length; i++)
            {
                if(menuItems[i].length() > 0)
                {
                    this.helpMenu.append(menuItems[i], this.helpIcon);
                }
            }

            // set current displayable to the main menu:
            display.setCurrent(this.mainMenu);
        }
    }

    //*************************************************************************
    // begins the startup sequence of displaying the splash screen then 
    // running the main user interface.
    //*************************************************************************
    public final void beginStartup()
    {
        // show loading screen while initialising rest of the application:
        display.setCurrent(this.loadingScreen);

        // Any value other than 1 sends the new thread into the initialisation branch of run(). The
        // loading screen is made current first, so it is on show while that branch runs.
        this.startupPhase = 0;
    
        Thread thread = new Thread(this);
        thread.start();
    }

    //*************************************************************************
    // adds a client record using the current value of the client form.
    // updates persistent storage.
    //*************************************************************************
    public final void addClient()
    {
        // The id comes from the persisted counter, which only increases, so it stays unique after
        // deletions. Mileage records link to clients by this id, not by list position.
        ClientRecord client = new ClientRecord(this.clientNameField.getString(), this.nextClientId++);
        this.clients.addElement(client);
        // saveClients re-sorts this.clients by name, so the new client's position, and with it
        // every list index, can change.
        saveClients();
    }

    //*************************************************************************
    // updates the selected client record using the currrent values of the UI.
    // updates persistent storage.
    //*************************************************************************
    public final void updateClient()
    {
        // selectedClientIndex is the position picked in the client selector. That list was built
        // from this.clients in order, so the index addresses the same client as long as no save
        // has re-sorted the list since.
        ClientRecord client = (ClientRecord) this.clients.elementAt(this.selectedClientIndex);
        client.name = this.clientNameField.getString();
        this.clients.setElementAt(client, this.selectedClientIndex);

        // Renaming can change the alphabetical order, which saveClients reapplies. The save branch
        // in handleCommand then rebuilds the selector so positions match again.
        saveClients();
    }

    //*************************************************************************
    // deletes the client record and all mileages associated with the client.
    // updates persistent storage.
    //*************************************************************************
    public final void deleteClient()
    {
        // Removal takes two passes: matching mileages are gathered first and removed afterwards.
        // Removing from mileageRecords while enumerating it would shift later elements under the
        // Enumeration.
        ClientRecord client = (ClientRecord) this.clients.elementAt(this.selectedClientIndex);
        Vector removeRecords = new Vector();
        MileageRecord record;

        for(Enumeration mileagesE = this.mileageRecords.elements();
            mileagesE.hasMoreElements();)
        {
            record = (MileageRecord) mileagesE.nextElement();
            if(record.clientId == client.clientId)
            {
                removeRecords.addElement(record);
            }
        }

        for(Enumeration removeE = removeRecords.elements();
            removeE.hasMoreElements();)
        {
            // make sure we remove the mileage
            // from the local records:
            record = (MileageRecord) removeE.nextElement();
            // removeElement deletes the first element equal to record. The debug branches only log
            // whether one was found.
            if(this.mileageRecords.removeElement(record))
            {
                if(this.debugLogging)
                {
                    System.out.println("Removing "+record.toString());
                }
            }
            else
            {
                if(this.debugLogging)
                {
                    System.out.println("Not removing "+record.toString());
                }
            }

        }

        // remove the client from the client list:
        this.clients.removeElementAt(this.selectedClientIndex);

        // Both stores are rewritten because the client and its mileages were removed together.
        // Each save method deletes its store when its list becomes empty.
        saveClients();
        saveMileages();
    }

    //*************************************************************************
    // validates the client name:
    // returns false if the client name has a zero length.
    // returns true otherwise.
    //*************************************************************************
    public final boolean validateClientName()
    {
        // The trimmed text is written back into the field, so addClient and updateClient store the
        // name without surrounding spaces. For example, "  Depot " becomes "Depot", while a name
        // of only spaces becomes empty and is rejected.
        this.clientNameField.setString(this.clientNameField.getString().trim());
        if(this.clientNameField.getString().length() > 0)
        {
            return true;
        }

        // The alert covers the client form until dismissed, after which the form returns with its
        // text. Returning false stops handleCommand from saving or navigating.
        Alert alert = new Alert("Input Error", "Please input a name for your client", null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);

        return false;
    }

    //*************************************************************************
    // checks for duplicate client names.
    // returns true if the client name does exist.
    // returns false otherwise.
    //*************************************************************************
    public final boolean isDuplicateClientName()
    {
        ClientRecord client;
        // Both sides are trimmed and lower-cased, so "Depot" and " depot" count as the same name.
        String duplicateClientName = this.clientNameField.getString().trim().toLowerCase();
        int i = 0;

        for(Enumeration clientsE = this.clients.elements();
            clientsE.hasMoreElements();)
        {
            client = (ClientRecord) clientsE.nextElement();
            // In NEW_CLIENT every client is compared. In UPDATE_CLIENT the client being edited, at
            // selectedClientIndex, is skipped, so it may keep its name or only change its case,
            // for example depot to Depot. In any other mode nothing is compared and the result is
            // false.
            if((this.mode == NEW_CLIENT) ||
               ((this.mode == UPDATE_CLIENT) && (i != this.selectedClientIndex)))
            {
                if(duplicateClientName.equals(client.name.trim().toLowerCase()))
                {
                    Alert alert = new Alert("Duplicate Client",
                            AppConfig.formatText?TextFormatter.format(this.duplicateClientText, AppConfig.textFooter):this.duplicateClientText, null, AlertType.INFO);
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert);

                    return true;
                }
            }
            // i follows the Enumeration's position so it can be compared with selectedClientIndex.
            i++;
        }

        return false;
    }

    //*************************************************************************
    // saves client records to persistent storage.
    //*************************************************************************
    public final void saveClients()
    {
        ClientRecord client;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        byte[] data;

        // Sorting first means the store, the selector built from this.clients and
        // selectedClientIndex all follow the same alphabetical order.
        sortClients();

        for(Enumeration clientsE = this.clients.elements(); clientsE.hasMoreElements();)
        {
            client = (ClientRecord) clientsE.nextElement();
            data = client.toBytes();

            try
            {
                // write the size of the element first:
                out.writeInt(data.length);
                // Each client is written as a 4-byte length from writeInt followed by its bytes,
                // so the whole list fits in one record. Two clients of 10 and 12 bytes give
                // 4+10+4+12 = 30 bytes, the layout loadClients reads back.
                out.write(data, 0, data.length);
            }
            catch(IOException iex)
            {
                System.out.println(iex.toString());
                iex.printStackTrace();
            }

            if(this.debugLogging)
            {
                System.out.println("Saving: "+client.toString());
            }
        }

        // An empty list is not written as an empty record; the store is deleted instead, so
        // loadClients finds no store and leaves the list empty. The id counter is saved separately
        // in either case.
        if(this.clients.size() > 0)
        {
            RecordStoreUtil.writeRecord(baos.toByteArray(), "clients"); 
        }
        else
        {
            // our client record records have been deleted,
            // delete the store as well:
            if(RecordStoreUtil.hasStore("clients"))
            {
                RecordStoreUtil.deleteStore("clients");
            }
        }

        // store the client UID:
        RecordStoreUtil.saveInt(this.nextClientId, "clients_last_uid");
    }

    //*************************************************************************
    // loads from persistent storage.
    // returns true if there are records, false otherwise.
    //*************************************************************************
    public final boolean loadClients()
    {
        // get the last known client UID:
        if(RecordStoreUtil.hasStore("clients_last_uid"))
        {
            // The counter is restored before the records, so new clients continue from the last id
            // handed out rather than reusing ids that mileage records may still hold.
            this.nextClientId = RecordStoreUtil.decodeInt(RecordStoreUtil.readRecord("clients_last_uid"));
        }

        if(RecordStoreUtil.hasStore("clients"))
        {
            // A fresh Vector replaces the one run() created. Records are appended in stored order,
            // which is the sorted order saveClients wrote.
            this.clients = new Vector();
            byte[] data = RecordStoreUtil.readRecord("clients");
            ClientRecord client;

            try
            {
                int size, len = data.length;
                byte[] buffer;
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

                for(int offset = 0; offset < len;)
                {
                    // read the size first:
                    size = in.readInt();
                    // offset counts bytes consumed: 4 for the length prefix plus whatever read
                    // returns for the body. The loop stops once offset reaches the record's
                    // length. With the 30-byte example in saveClients, offset goes 0, 14, 30.
                    offset += 4;

                    // the offset advances by the number of bytes actually read:
                    buffer = new byte[size];
                    offset += in.read(buffer, 0, size);
                    client = new ClientRecord();
                    client.fromBytes(buffer);

                    if(this.debugLogging)
                    {
                        System.out.println("Loading: "+client.toString());
                    }

                    this.clients.addElement(client);
                }
            }
            catch(IOException iex)
            {
                System.out.println(iex.toString());
                iex.printStackTrace();
            }

            // True means only that the store existed, even if an IOException ended the loop early.
            return true;
        }

        if(this.debugLogging)
        {
            System.out.println("Client records do not exist");
        }

        return false;
    }

    //*************************************************************************
    // shows a list menu to select a client containing all clients.
    // input is handled in commandAction().
    //*************************************************************************
    public final void showClientSelector()
    {
        ClientRecord client;
        // A new List is built on every call so it reflects the current, sorted clients. Its
        // positions equal indices into this.clients, which the selectClientMenu branch of
        // handleCommand relies on.
        this.selectClientMenu = new List("Select Client", Choice.IMPLICIT);

        if(AppConfig.showSelectCommand)
        {
            this.selectClientMenu.addCommand(this.selectCommand);
        }
        if(AppConfig.showExitCommand)
        {
            this.selectClientMenu.addCommand(this.exitCommand);
        }
        this.selectClientMenu.addCommand(this.backCommand);
        this.selectClientMenu.setCommandListener(this);

        for(Enumeration clientsE = this.clients.elements();
            clientsE.hasMoreElements();)
        {
            client = (ClientRecord) clientsE.nextElement();
            // Names pass through TextFormatter.wrap with 168. The handler uses the entry's
            // position to find the client and its text only for the new mileage form's title.
            this.selectClientMenu.append(TextFormatter.wrap(AppConfig.itemPrefix+client.name, 168), this.clientIcon);
        }

        display.setCurrent(this.selectClientMenu);
    }

    //*************************************************************************
    // adds a mileage record using the current values of the UI.
    // updates persistent storage.
    //*************************************************************************
    public final void addMileage()
    {
        // Each field is parsed on its own, and a blank or unparsable value stays 0. A trip entered
        // by distance alone is therefore stored with odometer readings of 0. validateDistance has
        // already required a positive distance before this runs.
        int distance = 0, odoStart = 0, odoEnd = 0;

        try
        {
            distance = Integer.parseInt(this.distanceField.getString());
        }
        catch(Exception ex)
        {
        }

        try
        {
            odoStart = Integer.parseInt(this.odoStartField.getString());
        }
        catch(Exception ex)
        {
        }

        try
        {
            odoEnd = Integer.parseInt(this.odoEndField.getString());
        }
        catch(Exception ex)
        {
        }

        // The record links to its client by selectedClientId and takes the next persisted mileage
        // id, which then advances.
        MileageRecord record = new MileageRecord(this.selectedClientId, distance, odoStart, odoEnd, this.dateField.getDate(), this.nextMileageId++);
        this.mileageRecords.addElement(record);
        saveMileages();
    }

    //*************************************************************************
    // deletes the selected mileage record.
    // updates persistent storage.
    //*************************************************************************
    public final void deleteMileage()
    {
        // selectedRecordIndex is a position in filteredRecords, the client's subset listed by
        // showRecordSelector, not in mileageRecords. The record object found there is then removed
        // from the full list.
        MileageRecord record = (MileageRecord) this.filteredRecords.elementAt(this.selectedRecordIndex);

        if(this.mileageRecords.removeElement(record))
        {
        
            if(this.debugLogging)
            {
                System.out.println("Removed: "+record.toString());
            }
        }
        else
        {
            if(this.debugLogging)
            {
                System.out.println("Mileage not found");
            }
        }

        saveMileages();
    }

    //*************************************************************************
    // updates the selected mileage record using the current values of the UI.
    // updates persistent storage.
    //*************************************************************************
    public final void updateMileage()
    {
        MileageRecord record = (MileageRecord) this.filteredRecords.elementAt(this.selectedRecordIndex);

        // The record is taken out, changed in place and appended again. The sort inside
        // saveMileages then moves it to its place by date, newest first.
        if(this.mileageRecords.removeElement(record))
        {
            if(this.debugLogging)
            {
                System.out.println("Removed: "+record.toString());
            }
        }
        else
        {
            if(this.debugLogging)
            {
                System.out.println("Mileage not found");
            }
        }

        int distance = 0, odoStart = 0, odoEnd = 0;

        try
        {
            distance = Integer.parseInt(this.distanceField.getString());
        }
        catch(Exception ex)
        {
        }
        try
        {
            odoStart = Integer.parseInt(this.odoStartField.getString());
        }
        catch(Exception ex)
        {
        }
        try
        {
            odoEnd = Integer.parseInt(this.odoEndField.getString());
        }
        catch(Exception ex)
        {
        }

        // clientId and the record id are left as they were, so the edited record stays with its
        // client. The date goes through setDate rather than a direct field write.
        record.distance = distance;
        record.odoStart = odoStart;
        record.odoEnd = odoEnd;
        record.setDate(this.dateField.getDate());
        this.mileageRecords.addElement(record);
        saveMileages();
    }
    
    //*************************************************************************
    // saves mileage records to persistent storage.
    //*************************************************************************
    public final void saveMileages()
    {
        MileageRecord record;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        byte[] data;

        // Records are sorted newest first and written in the same length-prefixed layout as
        // saveClients: a 4-byte length, then the record's bytes.
        sortMileageRecords();

        for(Enumeration mileagesE = this.mileageRecords.elements();
            mileagesE.hasMoreElements();)
        {
            record = (MileageRecord) mileagesE.nextElement();

            data = record.toBytes();

            try
            {
                // write the size of the element first:
                out.writeInt(data.length);
                out.write(data, 0, data.length);
            }
            catch(IOException iex)
            {
                System.out.println(iex.toString());
                iex.printStackTrace();
            }

            if(this.debugLogging)
            {
                System.out.println("Saving: "+record.toString());
            }
        }

        // With no records left the store is removed instead of written empty. The last id is still
        // saved, so deleted ids are not reissued.
        if(this.mileageRecords.size() > 0)
        {
            RecordStoreUtil.writeRecord(baos.toByteArray(), "mileage"); 
        }
        else
        {
            RecordStoreUtil.deleteStore("mileage");
        }

        // store the mileage UID:
        RecordStoreUtil.saveInt(this.nextMileageId, "mileage_last_uid");
    }

    //*************************************************************************
    // loads mileage records from persistent storage.
    // returns true if there are mileage records, false otherwise.
    //*************************************************************************
    public final boolean loadMileages()
    {
        // get the last known mileage UID:
        if(RecordStoreUtil.hasStore("mileage_last_uid"))
        {
            // Restored before the records, so new mileages continue from the last id handed out.
            this.nextMileageId = RecordStoreUtil.decodeInt(RecordStoreUtil.readRecord("mileage_last_uid"));
        }

        if(RecordStoreUtil.hasStore("mileage"))
        {
            this.mileageRecords = new Vector();
            byte[] data = RecordStoreUtil.readRecord("mileage");
            MileageRecord record;

            try
            {
                int size, len = data.length;
                byte[] buffer;
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

                // Same layout and offset walk as loadClients. Each 4-byte length is followed by
                // that many bytes, which are handed to MileageRecord.fromBytes; records are
                // appended in the newest-first order they were saved in.
                for(int offset = 0; offset < len;)
                {
                    // read the size first:
                    size = in.readInt();
                    offset += 4;

                    // the offset advances by the number of bytes actually read:
                    buffer = new byte[size];
                    offset += in.read(buffer, 0, size);
                    record = new MileageRecord();
                    record.fromBytes(buffer);

                    if(this.debugLogging)
                    {
                        System.out.println("Loading: "+record.toString());
                    }

                    this.mileageRecords.addElement(record);
                }
            }
            catch(IOException iex)
            {
                System.out.println(iex.toString());
                iex.printStackTrace();
            }

            return true;
        }

        if(this.debugLogging)
        {
            System.out.println("Mileage records do not exist");
        }

        return false;
    }

    //*************************************************************************
    // method for recalculating the distance.
    //*************************************************************************
    public final void recalcDistance()
    {
        // All three fields are trimmed and written back first, so the length checks and parses
        // below see trimmed text.
        this.odoEndField.setString(this.odoEndField.getString().trim());
        this.odoStartField.setString(this.odoStartField.getString().trim());
        this.distanceField.setString(this.distanceField.getString().trim());

        //*********************************************************************
        // calculate the distance using the odometer reading:
        //*********************************************************************
        int odoStart = 0, odoEnd = 0;
        boolean odoStartValid = false, odoEndValid = false;

        if(this.odoStartField.getString().length() > 0)
        {
            try
            {
                odoStart = Integer.parseInt(this.odoStartField.getString());
                odoStartValid = true;
            }
            catch(Exception ndex)
            {
            }
        }

        if(this.odoEndField.getString().length() > 0)
        {
            try
            {
                odoEnd = Integer.parseInt(this.odoEndField.getString());
                odoEndValid = true;
            }
            catch(Exception ndex)
            {
            }
        }

        // The distance is replaced only when both readings parse; otherwise whatever the user
        // typed in the distance field is kept. Start 12000 and end 12150 give 150. Start 500 and
        // end 400 give a negative difference, which is stored as 0 and then rejected by
        // validateDistance.
        if(odoStartValid && odoEndValid)
        {
            if(odoEnd - odoStart >= 0)
            {
                this.distanceField.setString(Integer.toString(odoEnd - odoStart));
            }
            else
            {
                this.distanceField.setString("0");
            }
        }

        //*********************************************************************
        // 2nd step is to validate the distance number:
        //*********************************************************************
        if(this.distanceField.getString().length() > 0)
        {
            try
            {
                Integer.parseInt(this.distanceField.getString());
            }
            catch(Exception ndex)
            {
            }
        }
    }

    //*************************************************************************
    // method for validation of the distance value.
    // returns true if valid or false otherwise
    //*************************************************************************
    public final boolean validateDistance()
    {
        // Recalculating first makes the save use the odometer difference even when no item state
        // event arrived after the last edit.
        recalcDistance();

        //*********************************************************************
        // 3rd step is to get the distance value to validate:
        //*********************************************************************
        boolean distanceValid = false;
        int distance = 0;
        if(this.distanceField.getString().length() > 0)
        {
            try
            {
                distance = Integer.parseInt(this.distanceField.getString());
                distanceValid = true;
            }
            catch(Exception ndex)
            {
            }
        }

        //*********************************************************************
        // 4th step is to validate the distance value:
        //*********************************************************************
        if((distance > 0) && distanceValid)
        {
            return true;
        }

        // Blank, unparsable, zero and negative distances all reach this alert. It covers the
        // mileage form, which returns with its values once dismissed, and false stops the save.
        Alert alert = new Alert("Input Error", AppConfig.formatText?
                        TextFormatter.format(this.invalidDistanceText, AppConfig.textFooter):this.invalidDistanceText, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);

        return false;
    }

    //*************************************************************************
    // shows a list menu to select a mileage record.
    // input is handled in commandAction().
    //*************************************************************************
    public final void showRecordSelector()
    {
        // Rebuilt on every call from mileageRecords, which saveMileages keeps newest first.
        // filteredRecords is rebuilt alongside it, so list position i names filteredRecords
        // element i.
        this.selectRecordMenu = new List("Select Record", Choice.IMPLICIT);

        if(AppConfig.showSelectCommand)
        {
            this.selectRecordMenu.addCommand(this.selectCommand);
        }
        if(AppConfig.showExitCommand)
        {
            this.selectRecordMenu.addCommand(this.exitCommand);
        }
        this.selectRecordMenu.addCommand(this.backCommand);
        this.selectRecordMenu.setCommandListener(this);

        MileageRecord record;
        this.filteredRecords = new Vector();

        for(Enumeration mileagesE = this.mileageRecords.elements();
            mileagesE.hasMoreElements();)
        {
            record = (MileageRecord) mileagesE.nextElement();

            if(record.clientId == this.selectedClientId)
            {
                // add this record to the filtered records:
                this.filteredRecords.addElement(record);
                // describe receives useUsDate, so the entry text follows the date format setting.
                this.selectRecordMenu.append(AppConfig.itemPrefix+record.describe(this.useUsDate), this.editIcon);
            }
        }

        if(this.filteredRecords.size() > 0)
        {
            display.setCurrent(this.selectRecordMenu);
        }
        else
        {
            // remove menu from navigation stack:
            navigationStack.pop();
            // With no records, the client selector pushed just before is taken back off the stack.
            // The alert, shown without a next screen, returns to that selector, which is still
            // current, so the user can pick another client.
            display.setCurrent(this.noMileageAlert);
        }
    }

    //*************************************************************************
    // shows the month report.
    //*************************************************************************
    public final void showThisMonthReport()
    {
        // reset clears the shared report screen before a new title and rows are set.
        this.reportScreen.reset();

        int month = this.calendar.get(Calendar.MONTH), year = this.calendar.get(Calendar.YEAR);

        // Last month steps back one month and wraps January into December of the previous year:
        // month 0 of year Y becomes month 11 of Y-1.
        if(this.mode == LAST_MONTH)
        {
            if(--month < 0)
            {
                month = Calendar.DECEMBER;
                year--;
            }
        }

        // The title uses the client picked in the selector. buildMonthReport repeats the same
        // month arithmetic from mode, so the title and rows cover the same month.
        reportScreen.title = this.selectedClientName+" - "+this.shortMonthNames[month]+" "+year;
        this.reportScreen.setRows(buildMonthReport(true, null));

        display.setCurrent(this.reportScreen);
    }

    //*************************************************************************
    // builds and returns the month report.
    //*************************************************************************
    public final Vector buildMonthReport(boolean forDisplay, String reportTitle)
    {
        Calendar cal;
        MileageRecord record;
        int month, year, monthDistance = 0;
        Vector rows = new Vector(), row;
    
        month = this.calendar.get(Calendar.MONTH);
        year = this.calendar.get(Calendar.YEAR);

        // Both the view and email last-month modes are accepted, because sendReport calls this
        // method while mode holds an EMAIL_ value.
        if((this.mode == LAST_MONTH) || (this.mode == EMAIL_LAST_MONTH))
        {
            if(--month < 0)
            {
                month = Calendar.DECEMBER;
                year--;
            }
        }

        // add title, if it exists:
        if(reportTitle != null)
        {
            // An optional title takes the first row with an empty second cell, keeping every row
            // two cells wide.
            row = new Vector();
            row.addElement(reportTitle);
            row.addElement("");
            rows.addElement(row);
        }

        row = new Vector();

        //*********************************************************************
        // add column headings:
        //*********************************************************************
        if(forDisplay)
        {
            // Rows built for the screen mark heading and total cells with a leading asterisk; the
            // emailed rows leave it out.
            row.addElement("*Date");
            row.addElement("*Distance");
        }
        else
        {
            row.addElement("Date");
            row.addElement("Distance");
        }

        rows.addElement(row);

        for(Enumeration mileagesE = this.mileageRecords.elements();
            mileagesE.hasMoreElements();)
        {
            record = (MileageRecord) mileagesE.nextElement();

            // A new Calendar per record turns its Date into month and year fields. A record counts
            // only when its client matches and both fields equal the target month and year.
            cal = Calendar.getInstance();
            cal.setTime(record.date);

            int recMonth = cal.get(Calendar.MONTH),
                recYear = cal.get(Calendar.YEAR);

            if((record.clientId == this.selectedClientId) &&
               (recMonth == month) && (recYear == year))
            {
                row = new Vector();
                row.addElement(formatDate(cal));
                row.addElement(Integer.toString(record.distance));
                rows.addElement(row);
                // Distances are summed as plain ints. Records carry no unit, so the total is
                // labelled with whichever unit the settings hold now.
                monthDistance += record.distance;
            }
        }

        //*********************************************************************
        // add month total:
        //*********************************************************************
        row = new Vector();
        // The total row closes the table. Trips of 12 and 30 give *Total and *42 miles on screen,
        // or Total and 42 km in an emailed kilometre report.
        if(forDisplay)
        {
            row.addElement("*Total");
            if(this.useKilometers)
            {
                row.addElement("*"+Integer.toString(monthDistance)+" km");
            }
            else
            {
                row.addElement("*"+Integer.toString(monthDistance)+" miles");
            }
        }
        else
        {
            row.addElement("Total");
            if(this.useKilometers)
            {
                row.addElement(Integer.toString(monthDistance)+" km");
            }
            else
            {
                row.addElement(Integer.toString(monthDistance)+" miles");
            }
        }
        rows.addElement(row);

        return rows;
    }

    //*************************************************************************
    // showAllClientsMonthReport.
    //*************************************************************************
    public final void showAllClientsMonthReport()
    {
        this.reportScreen.reset();

        int month = this.calendar.get(Calendar.MONTH), year = this.calendar.get(Calendar.YEAR);

        // Same month wrap as showThisMonthReport, keyed on LAST_MONTH_ALL.
        if(this.mode == LAST_MONTH_ALL)
        {
            if(--month < 0)
            {
                month = Calendar.DECEMBER;
                year--;
            }
        }

        reportScreen.title = "All clients - "+this.shortMonthNames[month]+" "+year;
        this.reportScreen.setRows(buildAllClientsMonthReport(true, null));

        display.setCurrent(this.reportScreen);
    }

    //*************************************************************************
    // builds and returns the month report for all clients.
    //*************************************************************************
    public final Vector buildAllClientsMonthReport(boolean forDisplay, String reportTitle)
    {
        Calendar cal;
        MileageRecord record;
        ClientRecord client;
        int month, year, monthDistance = 0;
        Vector rows = new Vector(), row;
    
        month = this.calendar.get(Calendar.MONTH);
        year = this.calendar.get(Calendar.YEAR);

        if((LAST_MONTH_ALL == this.mode) || (EMAIL_LAST_MONTH_ALL == this.mode))
        {
            if(--month < 0)
            {
                month = Calendar.DECEMBER;
                year--;
            }
        }

        // add title, if it exists:
        if(reportTitle != null)
        {
            row = new Vector();
            row.addElement(reportTitle);
            row.addElement("");
            rows.addElement(row);
        }

        row = new Vector();

        //*********************************************************************
        // add column headings:
        //*********************************************************************
        if(forDisplay)
        {
            row.addElement("*Client");
            row.addElement("*Total Distance");
        }
        else
        {
            row.addElement("Client");
            row.addElement("Total Distance");
        }

        rows.addElement(row);

        // Every client gets a row, and those with no trips in the month show 0. The inner loop
        // scans all mileages for each client, so the work grows with clients times records.
        for(Enumeration clientsE = this.clients.elements();
            clientsE.hasMoreElements();)
        {
            client = (ClientRecord) clientsE.nextElement();
            int clientId = client.clientId, clientDistance = 0;

            for(Enumeration mileagesE = this.mileageRecords.elements();
                mileagesE.hasMoreElements(); )
            {
                record = (MileageRecord) mileagesE.nextElement();

                cal = Calendar.getInstance();
                cal.setTime(record.date);

                int recMonth = cal.get(Calendar.MONTH),
                recYear = cal.get(Calendar.YEAR);

                if((record.clientId == clientId) &&
                   (recMonth == month) && (recYear == year))
                {
                    clientDistance += record.distance;
                }
            }

            // monthDistance accumulates the per-client sums, so the total row equals the sum of
            // the client rows.
            monthDistance += clientDistance;
            row = new Vector();
            row.addElement(client.name);
            row.addElement(Integer.toString(clientDistance));
            rows.addElement(row);
        }

        //*********************************************************************
        // add month total:
        //*********************************************************************
        row = new Vector();
        if(forDisplay)
        {
            row.addElement("*Total");
            if(this.useKilometers)
            {
                row.addElement("*"+Integer.toString(monthDistance)+" km");
            }
            else
            {
                row.addElement("*"+Integer.toString(monthDistance)+" miles");
            }
        }
        else
        {
            row.addElement("Total");
            if(this.useKilometers)
            {
                row.addElement(Integer.toString(monthDistance)+" km");
            }
            else
            {
                row.addElement(Integer.toString(monthDistance)+" miles");
            }
        }
        rows.addElement(row);

        return rows;
    }


    //*************************************************************************
    // showAllClientsYearReport.
    //*************************************************************************
    public final void showAllClientsYearReport()
    {
        this.reportScreen.reset();

        int month, year = this.calendar.get(Calendar.YEAR),
            startYear, endYear;

        // The reporting year runs twelve months from yearStartMonth. If the current month comes
        // before the start month, the running year began in the previous calendar year. With a
        // March start (2) in January (0), 0-2 is negative, giving Y-1 to Y.
        if(((month = this.calendar.get(Calendar.MONTH)) - this.yearStartMonth) < 0)
        {
            startYear = year - 1;
        }
        else
        {
            startYear = year;
        }
        // Otherwise the year began this calendar year and ends in the next. The exception is a
        // January start, which ends in December of the same year. A March start in May gives Y to
        // Y+1, and a January start gives Y to Y.
        if((month-this.yearStartMonth) < 0)
        {
            endYear = year;
        }
        else
        {
            // A January start ends the window in December of the same year.
            endYear = this.yearStartMonth == Calendar.JANUARY ? year : year + 1;
        }

        // Last year shifts both ends back by one, so Y to Y+1 becomes Y-1 to Y.
        if(LAST_YEAR_ALL == this.mode)
        {
            startYear--;
            endYear--;
        }

        reportScreen.title = "All clients "+startYear+"-"+endYear;
        this.reportScreen.setRows(buildAllClientsYearReport(true, null));

        display.setCurrent(this.reportScreen);
    }

    //*************************************************************************
    // builds and returns the year report for all clients.
    //*************************************************************************
    public final Vector buildAllClientsYearReport(boolean forDisplay, String reportTitle)
    {
        Calendar startCal, endCal;
        MileageRecord record;
        ClientRecord client;
        int month, year, yearDistance = 0;
        Vector rows = new Vector(), row;
    
        month = this.calendar.get(Calendar.MONTH);
        year = this.calendar.get(Calendar.YEAR);

        // For the last-year modes the base year drops by one before the window is worked out, so
        // both ends of the window move back together.
        if((LAST_YEAR_ALL == this.mode) || (EMAIL_LAST_YEAR_ALL == this.mode))
        {
            year--;
        }

        int startMonth = this.yearStartMonth, startYear, endMonth, endYear;

        // Same start-year rule as showAllClientsYearReport: a current month before yearStartMonth
        // means the window began in the previous year.
        if(((month = this.calendar.get(Calendar.MONTH)) - this.yearStartMonth) < 0)
        {
            startYear = year - 1;
        }
        else
        {
            startYear = year;
        }

        if((month-this.yearStartMonth) < 0)
        {
            endYear = year;
        }
        else
        {
            endYear = year + 1;
        }

        // The window ends in the month before yearStartMonth. A January start gives month -1,
        // which wraps to December (11) and moves endYear back one, so Y+1 becomes Y. A March start
        // ends in February (1) of endYear.
        endMonth = this.yearStartMonth - 1;
        if(endMonth < 0)
        {
            endMonth += 12;
            endYear--;
        }

        // startCal is set to the first millisecond of the first day of the window; every time
        // field inherited from the current moment is overwritten with 0.
        startCal = Calendar.getInstance();
        startCal.set(Calendar.YEAR, startYear);
        startCal.set(Calendar.MONTH, startMonth);
        startCal.set(Calendar.DAY_OF_MONTH, 1);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);

        // endCal is tricky because of leap years:
        endCal = Calendar.getInstance();
        endCal.set(Calendar.MONTH, endMonth);
        endCal.set(Calendar.YEAR, endYear);

        // The last day comes from this table of month lengths, with February given 29 days when
        // endYear is divisible by 4. The time is then pushed to the last millisecond of that day,
        // so trips on the final day fall inside.
        int[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

        // Accounts for leap Feb:
        if((endYear % 4 == 0) && (endMonth == Calendar.FEBRUARY))
        {
            endCal.set(Calendar.DAY_OF_MONTH, 29);
        }
        else
        {
            endCal.set(Calendar.DAY_OF_MONTH, daysInMonth[endMonth]);
        }
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        endCal.set(Calendar.MILLISECOND, 999);

        // add title, if it exists:
        if(reportTitle != null)
        {
            row = new Vector();
            row.addElement(reportTitle);
            row.addElement("");
            rows.addElement(row);
        }

        row = new Vector();

        //*********************************************************************
        // add column headings:
        //*********************************************************************
        if(forDisplay)
        {
            row.addElement("*Client");
            row.addElement("*Total Distance");
        }
        else
        {
            row.addElement("Client");
            row.addElement("Total Distance");
        }

        rows.addElement(row);

        for(Enumeration clientsE = this.clients.elements();
            clientsE.hasMoreElements();)
        {
            client = (ClientRecord) clientsE.nextElement();
            int clientId = client.clientId, clientDistance = 0;

            for(Enumeration mileagesE = this.mileageRecords.elements();
                mileagesE.hasMoreElements(); )
            {
                record = (MileageRecord) mileagesE.nextElement();

                // Both bounds are inclusive, expressed as before-or-equals and after-or-equals
                // against record.dateCalendar.
                if((record.clientId == clientId) &&
                   (((record.dateCalendar.before(endCal) || record.dateCalendar.equals(endCal)) &&
                    (record.dateCalendar.after(startCal) || record.dateCalendar.equals(startCal)))))
                {
                    clientDistance += record.distance;
                }
            }

            yearDistance += clientDistance;
            row = new Vector();
            row.addElement(client.name);
            row.addElement(Integer.toString(clientDistance));
            rows.addElement(row);
        }

        //*********************************************************************
        // add year total:
        //*********************************************************************
        row = new Vector();
        if(forDisplay)
        {
            row.addElement("*Total");
            if(this.useKilometers)
            {
                row.addElement("*"+Integer.toString(yearDistance)+" km");
            }
            else
            {
                row.addElement("*"+Integer.toString(yearDistance)+" miles");
            }
        }
        else
        {
            row.addElement("Total");
            if(this.useKilometers)
            {
                row.addElement(Integer.toString(yearDistance)+" km");
            }
            else
            {
                row.addElement(Integer.toString(yearDistance)+" miles");
            }
        }
        rows.addElement(row);

        return rows;
    }

    //*************************************************************************
    // sendReport.
    // builds the report and sends it.
    //*************************************************************************
    public final void sendReport()
    {
        // which report type to generate:
        Vector rows = new Vector();

        int month, year = this.calendar.get(Calendar.YEAR),
            startYear, endYear;

        // Titles are worked out here because the build methods only return rows. The last-year
        // email starts from the previous year, as the screen version does.
        if(EMAIL_LAST_YEAR_ALL == this.mode)
        {
            year--;
        }

        month = this.calendar.get(Calendar.MONTH);
        // For the last-month email modes the month wraps as on screen: month 0 becomes 11 and the
        // year drops by one. The && means month is decremented only in those two modes.
        if(((EMAIL_LAST_MONTH == this.mode) ||
            (EMAIL_LAST_MONTH_ALL == this.mode)) && --month < 0)
        {
            month = Calendar.DECEMBER;
            year--;
        }

        // The window ends follow the same rule as showAllClientsYearReport, so an emailed year
        // title matches the screen title for the same settings.
        if((month - this.yearStartMonth) < 0)
        {
            startYear = year - 1;
        }
        else
        {
            startYear = year;
        }

        if((month-this.yearStartMonth) < 0)
        {
            endYear = year;
        }
        else
        {
            // A January start ends the window in December of the same year.
            endYear = this.yearStartMonth == Calendar.JANUARY ? year : year + 1;
        }

        // If mode matches none of the email values, rows stays the empty Vector created above, and
        // that is what gets sent.
        if((EMAIL_THIS_MONTH == this.mode) || (EMAIL_LAST_MONTH == this.mode))
        {
            rows = buildMonthReport(false,
                this.selectedClientName+" - "+this.shortMonthNames[month]+" "+year);
        }
        else if((EMAIL_THIS_MONTH_ALL == this.mode) ||
                (EMAIL_LAST_MONTH_ALL == this.mode))
        {
            rows = buildAllClientsMonthReport(false,
                "All clients - "+this.shortMonthNames[month]+" "+year);
        }
        else if((EMAIL_THIS_YEAR_ALL == this.mode) ||
                (EMAIL_LAST_YEAR_ALL == this.mode))
        {
            rows = buildAllClientsYearReport(false,
                "All clients "+startYear+"-"+endYear);
        }

        // send the report on a separate thread:
        this.reportThread = new MileageSender(rows, this.emailField.getString(), this);
        // The thread receives the rows, the address now in the email field and this MIDlet. The
        // reference is kept so that Back on the loading screen can join it.
        this.reportThread.start();
    }

    //*************************************************************************
    // showInfoForm.
    //*************************************************************************
    public final void showInfoForm(String title, String description)
    {
        // Builds a one-off form whose only command besides Exit is Continue. Continue on any
        // screen other than emailForm empties the navigation stack and shows the main menu.
        Form form = new Form(title);

        form.append(AppConfig.formatText?TextFormatter.format(description, AppConfig.textFooter):description);
        if(AppConfig.showExitCommand)
        {
            form.addCommand(this.exitCommand);
        }

        form.addCommand(this.continueCommand);
        form.setCommandListener(this);

        display.setCurrent(form);
    }

    //*************************************************************************
    // saveEmailAddress.
    //*************************************************************************
    public final void saveEmailAddress()
    {
        // Stored lower-cased, so the next start prefills the field in lower case.
        RecordStoreUtil.saveString(this.emailField.getString().toLowerCase(), "email_address");
    }

    //*************************************************************************
    // loadEmailAddress.
    //*************************************************************************
    public static String loadEmailAddress()
    {
        // Static, and called from run() before emailField exists; the decoded text becomes that
        // field's initial value.
        return RecordStoreUtil.decodeString(RecordStoreUtil.readRecord("email_address")); 
    }

    //*************************************************************************
    // showHelpTopic.
    //*************************************************************************
    public final void showHelpTopic(int id)
    {
        // id must already index both menuItems and helpTexts, corrected by handleCommand for a
        // blank email entry. The form is rebuilt per topic and left through Back.
        this.helpTopicForm = new Form(menuItems[id]);
        if(AppConfig.showExitCommand)
        {
            this.helpTopicForm.addCommand(this.exitCommand);
        }
        this.helpTopicForm.addCommand(this.backCommand);
        this.helpTopicForm.setCommandListener(this);
        this.helpTopicForm.append(AppConfig.formatText?TextFormatter.format(helpTexts[id], AppConfig.textFooter):helpTexts[id]);
        
        display.setCurrent(this.helpTopicForm);
    }

    //*************************************************************************
    // saveSettings.
    //*************************************************************************
    public final void saveSettings()
    {
        // The settings live in three separate stores. loadSettings checks only distance_unit and
        // then reads the other two, so all three must be written together, as here.
        RecordStoreUtil.saveBoolean(this.useKilometers, "distance_unit");
        RecordStoreUtil.saveInt(this.yearStartMonth, "year_offset");
        RecordStoreUtil.saveBoolean(this.useUsDate, "us_date");
    }

    //*************************************************************************
    // loadSettings.
    //*************************************************************************
    public final void loadSettings()
    {
        // With no saved settings, the defaults from constructorMainApp remain: miles, day-first
        // dates and a January year start (0).
        if(RecordStoreUtil.hasStore("distance_unit"))
        {
            this.useKilometers = RecordStoreUtil.decodeBoolean(RecordStoreUtil.readRecord("distance_unit"));
            this.yearStartMonth = RecordStoreUtil.decodeInt(RecordStoreUtil.readRecord("year_offset"));
            this.useUsDate = RecordStoreUtil.decodeBoolean(RecordStoreUtil.readRecord("us_date"));
        }
    }

    // ************************************************************************
    // commandAction.
    // ************************************************************************
    public void commandAction(Command command, Displayable displayable)
    {
        // Every screen registers this object as its listener, so every command from every screen
        // passes through here to handleCommand.
        handleCommand(command, displayable);
    }

    // ************************************************************************
    // handleCommand.
    // ************************************************************************
    static Hashtable configHashTable;
    /**
     * Static state shared by startApp and both exit paths. configHashTable is rebuilt before each
     * VservManager call, and isStartInstanceRunning lets startApp create the start-time
     * VservManager only once.
     */
    static boolean isStartInstanceRunning;
    public final void handleCommand(Command command, Displayable displayable)
    {
        // Branches are tested in a fixed order, and most return early. A command shared by several
        // screens, such as Back, Cancel or Save, is settled by the first branch that matches. The
        // settingsForm branch therefore comes before the general Save branch, so Save on settings
        // stores settings rather than records.
        if(command == this.exitCommand)
        {
            // exit application:
            // call DestroyMainApp
            destroyApp(false);
            // Exit calls destroyApp, which only forwards to destroyMainApp. It then passes this
            // MIDlet and a fresh config table to VservManager.showAtEnd; this method does not call
            // notifyDestroyed itself.
            configHashTable = new Hashtable();

            configHashTable.put("appId",     "YOUR_VSERV_APP_ID");       // Vserv app id
            configHashTable.put("viewMandatory",     "true");        
            new VservManager(this, configHashTable).showAtEnd();
            return;
        }
        else if(command == this.continueCommand)
        {
            // Continue on the email form moves on only when at least one client exists. It pushes
            // the form, saves the address and reuses viewMileageMenu under the title Send Mileage
            // with mode EMAIL_DATA, whose 0x80 bit selects the email report codes.
            if(displayable == this.emailForm)
            {
                if(this.clients.size() > 0)
                {
                    this.mode = EMAIL_DATA;
                    this.navigationStack.push(displayable);
                    saveEmailAddress();
                    this.viewMileageMenu.setTitle("Send Mileage");
                    display.setCurrent(this.viewMileageMenu);
                }
                else
                {
                    display.setCurrent(this.noClientsAlert);
                }
            }
            else
            {
                // continue elsewhere flushes the navigation
                // and returns to the main menu:
                while(!this.navigationStack.empty())
                {
                    this.navigationStack.pop();
                }
        
                // Any other Continue, such as one from showInfoForm, discards all history and
                // lands on the main menu.
                display.setCurrent(this.mainMenu);
            }
            
            return;
        }
        else if((command == this.backCommand) || (command == this.cancelCommand))
        {
            if(this.debugLogging)
            {
                System.out.println("backCommand/cancelCommand");
            }

            if(this.debugLogging)
            {
                System.out.println("backCommand/cancelCommand ["+displayable.toString()+"]");
            }

            // Back on the loading screen waits for the report thread with join, so this handler
            // does not return until the send finishes. The stack is then emptied and the main menu
            // shown, instead of popping one screen.
            if(displayable == this.loadingScreen)
            {
                // wait for the report thread to finish:
                try
                {
                    this.reportThread.join();
                }
                catch(Exception ijex)
                {
                }
        
                this.reportThread = null;
                System.gc();

                // empty the navigation stack
                // and go straight to the main menu:
                while(!this.navigationStack.empty())
                {
                    this.navigationStack.pop();
                }

                display.setCurrent(this.mainMenu);
            }
            else
            {
                // Everywhere else, Back and Cancel pop one screen. Each forward step in this
                // method pushes the displayable being left, so pushes and pops stay paired along a
                // flow.
                display.setCurrent((Displayable) this.navigationStack.pop());
            }

            return;
        }
        else if(displayable == this.settingsForm)
        {
            if(command == this.saveCommand)
            {
                // The selected index maps directly onto the flag: index 0 means miles and index 1
                // kilometres.
                if(this.distanceUnitGroup.getSelectedIndex() == 0)
                {
                    this.useKilometers = false;
                }
                else
                {
                    this.useKilometers = true;
                }

                if(this.dateFormatGroup.getSelectedIndex() == 0)
                {
                    this.useUsDate = false;
                }
                else
                {
                    this.useUsDate = true;
                }

                // The index is a month number from 0 to 11, because yearMonthGroup lists
                // monthNames in order.
                this.yearStartMonth = this.yearMonthGroup.getSelectedIndex();

                saveSettings();

                // Settings is opened from the main menu, which pushed itself, so the pop returns
                // there. Reports pick up the new values the next time they are built.
                display.setCurrent((Displayable) this.navigationStack.pop());

                return;
            }
        }
        else if(command == this.saveCommand)
        {
            if(this.debugLogging)
            {
                System.out.println("saveCommand");
            }

            if(this.mode == NEW_CLIENT)
            {
                // validateClientName runs first and trims the field, so the duplicate check sees
                // the trimmed name. The && stops at the first failure, whose alert is already
                // showing.
                if(validateClientName() && !isDuplicateClientName())
                {
                    addClient();
                    // The stack here is [mainMenu, clientsMenu], so the pop returns to the clients
                    // menu.
                    display.setCurrent((Displayable) this.navigationStack.pop());
                }
            }
            else if(this.mode == UPDATE_CLIENT)
            {
                if(validateClientName() && !isDuplicateClientName())
                {
                    updateClient();
                    // The stack here is [mainMenu, clientsMenu, selectClientMenu]. Popping the
                    // stale selector and building a new one shows the renamed client in its sorted
                    // place, and Back from it still reaches the clients menu.
                    this.navigationStack.pop();
                    showClientSelector();
                }
            }
            else if(this.mode == NEW_MILEAGE)
            {
                if(validateDistance())
                {
                    addMileage();
                    // remove the mileage menu from the navigation stack:
                    this.navigationStack.pop();
                    // The stack here is [mainMenu, editMileageMenu, selectClientMenu]. The first
                    // pop discards the client selector and the second returns to the mileage menu.
                    display.setCurrent((Displayable) this.navigationStack.pop());
                }
            }
            else if(this.mode == UPDATE_MILEAGE)
            {
                if(validateDistance())
                {
                    updateMileage();
                    // remove the edit mileage menu from the navigation stack:
                    this.navigationStack.pop();
                    // The stack here is [mainMenu, editMileageMenu, selectClientMenu,
                    // selectRecordMenu]. After the record selector is dropped, showRecordSelector
                    // rebuilds it with the edited record in its date position, and Back then
                    // reaches the client selector.
                    showRecordSelector();
                }
            }

            return;
        }
        else if((command == this.yesCommand) && (displayable == this.confirmForm))
        {
            if(this.mode == DELETE_CLIENT)
            {
                deleteClient();
                // remove the delete client menu from the navigation stack:
                this.navigationStack.pop();
                // The stack here is [mainMenu, clientsMenu, selectClientMenu]. The selector, which
                // still lists the deleted client, is dropped and the clients menu shown.
                display.setCurrent((Displayable) this.navigationStack.pop());
                return;
            }

            if(this.mode == DELETE_MILEAGE)
            {
                deleteMileage();
                // remove the delete mileage menu from the navigation stack:
                this.navigationStack.pop();
                // The stack here is [mainMenu, editMileageMenu, selectClientMenu,
                // selectRecordMenu]. The record selector is dropped and the client selector shown
                // again.
                display.setCurrent((Displayable) this.navigationStack.pop());
                return;
            }
        }
        else if((command == this.noCommand) && (displayable == this.confirmForm))
        {
            // No returns to the selector that opened the confirmation and leaves all data
            // untouched.
            display.setCurrent((Displayable) this.navigationStack.pop());
            return;
        }
        else if((command == List.SELECT_COMMAND) || (command == this.selectCommand))
        {
            // depending on what menu is being displayed:
            int selectedIndex = ((List)displayable).getSelectedIndex();
            // Both select routes read the list's selected index. The text is trimmed so that
            // leading or trailing spaces from itemPrefix do not disturb the string matches below.
            String selectedString = ((List)displayable).getString(selectedIndex).trim();

            if(this.debugLogging)
            {
                System.out.println("List.SELECT_COMMAND: ("+selectedIndex+") "+selectedString);
            }

            if(this.debugLogging)
            {
                System.out.println("List.SELECT_COMMAND: ["+displayable.toString()+"]");
            }

            if(displayable == this.mainMenu)
            {
                // Main menu entries are matched by lower-cased text. Each entry that opens a
                // screen pushes the main menu first, so Back returns here.
                if(selectedString.toLowerCase().equals("clients"))
                {
                    this.mode = CLIENTS_MENU;
                    this.navigationStack.push(displayable);
                    display.setCurrent(this.clientsMenu);
                }
                else if(selectedString.toLowerCase().equals("mileage"))
                {
                    // Mileage and View Mileage need at least one client. Otherwise the no-clients
                    // alert returns to the main menu and nothing is pushed.
                    if(this.clients.size() > 0)
                    {
                        this.mode = MILEAGE_MENU;
                        this.navigationStack.push(displayable);
                        display.setCurrent(this.editMileageMenu);
                    }
                    else
                    {
                        display.setCurrent(this.noClientsAlert);
                    }

                }
                else if(selectedString.toLowerCase().equals("view mileage"))
                {
                    if(this.clients.size() > 0)
                    {
                        this.mode = VIEW_MILEAGE_MENU;
                        this.navigationStack.push(displayable);
                        this.viewMileageMenu.setTitle("View Mileage");
                        display.setCurrent(this.viewMileageMenu);
                    }
                    else
                    {
                        display.setCurrent(this.noClientsAlert);
                    }
                }
                else if(selectedString.toLowerCase().equals("email data") && AppConfig.emailEnabled)
                {
                    // Matching on the text together with the enabled flag keeps this branch from
                    // showing an emailForm that was never built.
                    this.mode = EMAIL_DATA;
                    this.navigationStack.push(displayable);
                    display.setCurrent(this.emailForm);
                }
                else if(selectedString.toLowerCase().equals("help"))
                {
                    this.navigationStack.push(displayable);
                    display.setCurrent(this.helpMenu);
                }
                else if(selectedString.toLowerCase().equals("settings"))
                {
                    this.navigationStack.push(displayable);
                    display.setCurrent(this.settingsForm);
                }
                else if(selectedString.toLowerCase().equals("about"))
                {
                    // About pushes nothing, because the alert returns to the main menu by itself.
                    display.setCurrent(this.aboutAlert);
                }
                else if(selectedString.toLowerCase().equals("exit"))
                {
                    // exit application:
                    // call DestroyMainApp
                    destroyApp(false);
            	    configHashTable = new Hashtable();

		    configHashTable.put("appId",     "YOUR_VSERV_APP_ID");       // Vserv app id
                    configHashTable.put("viewMandatory",     "true");        
		    new VservManager(this, configHashTable).showAtEnd();
                }
            }
            else if(displayable == this.clientsMenu)
            {
                if(selectedString.toLowerCase().equals("new"))
                {
                    this.mode = NEW_CLIENT;
                    this.navigationStack.push(displayable);
                    // The name field is shared with Edit, so it is cleared before a new client is
                    // entered.
                    this.clientNameField.setString("");
                    display.setCurrent(this.clientForm);
                }
                else if(selectedString.toLowerCase().equals("edit"))
                {
                    if(this.clients.size() > 0)
                    {
                        this.mode = UPDATE_CLIENT;
                        this.navigationStack.push(displayable);
                        showClientSelector();
                    }
                    else
                    {
                        display.setCurrent(this.noClientsAlert);
                    }
                }
                else
                {
                    // Delete goes through the client selector too; the confirmation form is filled
                    // once a client is picked.
                    if(this.clients.size() > 0)
                    {
                        this.mode = DELETE_CLIENT;
                        this.navigationStack.push(displayable);
                        showClientSelector();
                    }
                    else
                    {
                        display.setCurrent(this.noClientsAlert);
                    }
                }
            }
            else if(displayable == this.editMileageMenu)
            {
                // The menu is pushed before the mode is chosen, and all three choices go through
                // the client selector. The form title set here is replaced once a client is
                // picked.
                this.navigationStack.push(displayable);

                if(selectedString.toLowerCase().equals("new"))
                {
                    this.mode = NEW_MILEAGE;
                    this.mileageForm.setTitle("New Mileage");
                }
                else if(selectedString.toLowerCase().equals("edit"))
                {
                    this.mode = UPDATE_MILEAGE;
                    this.mileageForm.setTitle("Edit Mileage");
                }
                else
                {
                    this.mode = DELETE_MILEAGE;
                }

                showClientSelector();
            }
            else if(displayable == this.viewMileageMenu)
            {
                this.navigationStack.push(displayable);
                // mode still holds the value of the step that opened this list, or of the last
                // report shown from it. Masking with 0x80 keeps email flows in email: 0x80 & 0x80
                // gives EMAIL_THIS_MONTH (0x81), while 0x40 & 0x80 is 0 and gives THIS_MONTH
                // (0x41).
                if(selectedString.toLowerCase().equals("this month"))
                {
                    // set the mode but preserve the email flag
                    this.mode = (this.mode & EMAIL_DATA) == EMAIL_DATA?EMAIL_THIS_MONTH:THIS_MONTH;
                    showClientSelector();
                }
                else if(selectedString.toLowerCase().equals("last month"))
                {
                    // set the mode but preserve the email flag
                    this.mode = (this.mode & EMAIL_DATA) == EMAIL_DATA?EMAIL_LAST_MONTH:LAST_MONTH;
                    showClientSelector();
                }
                else if(selectedString.toLowerCase().equals("this month (all)"))
                {
                    // set the mode but preserve the email flag
                    this.mode = (this.mode & EMAIL_DATA) == EMAIL_DATA?EMAIL_THIS_MONTH_ALL:THIS_MONTH_ALL;
                    // The all-client views need no client, so the report is shown at once. The
                    // email variant shows the loading screen and starts the send.
                    if(this.mode == THIS_MONTH_ALL)
                    {
                       showAllClientsMonthReport();
                    }
                    else
                    {
                        // Attaching the listener here lets Back on the loading screen reach
                        // handleCommand and join the sender thread.
                        this.loadingScreen.setCommandListener(this);
                        display.setCurrent(this.loadingScreen);
                        sendReport();
                    }
                }
                else if(selectedString.toLowerCase().equals("last month (all)"))
                {
                    // set the mode but preserve the email flag
                    this.mode = (this.mode & EMAIL_DATA) == EMAIL_DATA?EMAIL_LAST_MONTH_ALL:LAST_MONTH_ALL;
                    if(this.mode == LAST_MONTH_ALL)
                    {
                        showAllClientsMonthReport();
                    }
                    else
                    {
                        this.loadingScreen.setCommandListener(this);
                        display.setCurrent(this.loadingScreen);
                        sendReport();
                    }
                }
                else if(selectedString.toLowerCase().equals("this year (all)"))
                {
                    // set the mode but preserve the email flag
                    this.mode = (this.mode & EMAIL_DATA) == EMAIL_DATA?EMAIL_THIS_YEAR_ALL:THIS_YEAR_ALL;
                    if(this.mode == THIS_YEAR_ALL)
                    {
                        showAllClientsYearReport();
                    }
                    else
                    {
                        this.loadingScreen.setCommandListener(this);
                        display.setCurrent(this.loadingScreen);
                        sendReport();
                    }
                }
                else if(selectedString.toLowerCase().equals("last year (all)"))
                {
                    // set the mode but preserve the email flag
                    this.mode = (this.mode & EMAIL_DATA) == EMAIL_DATA?EMAIL_LAST_YEAR_ALL:LAST_YEAR_ALL;
                    if(this.mode == LAST_YEAR_ALL)
                    {
                        showAllClientsYearReport();
                    }
                    else
                    {
                        this.loadingScreen.setCommandListener(this);
                        display.setCurrent(this.loadingScreen);
                        sendReport();
                    }
                }
            }
            else if(displayable == this.selectClientMenu)
            {
                // Index, id and name are all taken from this.clients at the selected position.
                // This works because the list was built from this.clients in order and nothing
                // re-sorts it while the list is showing.
                this.navigationStack.push(displayable);

                this.selectedClientIndex = selectedIndex;
                this.selectedClientId = ((ClientRecord) this.clients.elementAt(selectedIndex)).clientId;
                this.selectedClientName = ((ClientRecord) this.clients.elementAt(selectedIndex)).name;

                if(this.mode == DELETE_CLIENT)
                {
                    ClientRecord client = (ClientRecord) this.clients.elementAt(selectedIndex);
                    // confirmForm keeps a single item, so delete(0) removes the previous message
                    // before the new warning is appended.
                    this.confirmForm.delete(0);
                    String warning = "Are you sure you want to delete "+client.name+" this will remove all data associated with them?";
                    this.confirmForm.append(AppConfig.formatText?TextFormatter.format(warning, AppConfig.textFooter):warning);
                    display.setCurrent(this.confirmForm);
                }
                else if (this.mode == UPDATE_CLIENT)
                {
                    ClientRecord client = (ClientRecord) this.clients.elementAt(selectedIndex);
                    // The client form is shared with New; the save branch uses mode UPDATE_CLIENT
                    // to rename instead of add.
                    this.clientNameField.setString(client.name);
                    display.setCurrent(this.clientForm);
                }
                else if(this.mode == NEW_MILEAGE)
                {
                    int odoStart;

                    // A new mileage defaults to today's date and an empty distance. The start
                    // reading is prefilled from findLastOdometer when it finds a reading above 0.
                    this.dateField.setDate(new Date());
                    this.distanceField.setString("");
                    this.mileageForm.setTitle("New Mileage - "+selectedString);

                    if((odoStart = findLastOdometer()) > 0)
                    {
                        this.odoStartField.setString(Integer.toString(odoStart));
                    }
                    else
                    {
                        this.odoStartField.setString("");
                    }

                    this.odoEndField.setString("");

                    display.setCurrent(this.mileageForm);
                }
                else if((this.mode == UPDATE_MILEAGE) || (this.mode == DELETE_MILEAGE))
                {
                    // Edit and delete both go through the record selector for this client. If the
                    // client has no records, the no-mileage alert is shown instead.
                    showRecordSelector();
                }
                else if((this.mode == THIS_MONTH) || (this.mode == LAST_MONTH))
                {
                    showThisMonthReport();
                }
                else if((this.mode == EMAIL_THIS_MONTH) || (this.mode == EMAIL_LAST_MONTH))
                {
                    // show an interim canvas while the report is sent:
                    this.loadingScreen.setCommandListener(this);
                    // The loading screen stays current while MileageSender runs, and Back on it
                    // joins the thread.
                    display.setCurrent(this.loadingScreen);
                    sendReport();
                }
            }
            else if(displayable == this.selectRecordMenu)
            {
                this.navigationStack.push(displayable);

                // Stored as a position in filteredRecords, which is what deleteMileage and
                // updateMileage read.
                this.selectedRecordIndex = selectedIndex;

                if(this.mode == DELETE_MILEAGE)
                {
                    String warning = "Are you sure you want to delete this mileage record?";
                    this.confirmForm.delete(0);
                    this.confirmForm.append(AppConfig.formatText?TextFormatter.format(warning, AppConfig.textFooter):warning);
                    display.setCurrent(this.confirmForm);
                }
                else if(this.mode == UPDATE_MILEAGE)
                {
                    // use the filteredRecords as our data source
                    // as the list index refers to the filtered records:
                    MileageRecord record = (MileageRecord) this.filteredRecords.elementAt(this.selectedRecordIndex);
                    // The title uses the client at selectedClientIndex, set when the client was
                    // chosen earlier in this same flow.
                    ClientRecord client = (ClientRecord) this.clients.elementAt(this.selectedClientIndex);

                    this.dateField.setDate(record.date);
                    this.distanceField.setString(Integer.toString(record.distance));

                    // Readings of 0 or less are shown blank, matching how addMileage stores 0 for
                    // an empty odometer field. The distance is always filled in.
                    if(record.odoStart > 0)
                    {
                        this.odoStartField.setString(Integer.toString(record.odoStart));
                    }
                    else
                    {
                        this.odoStartField.setString("");
                    }

                    if(record.odoEnd > 0)
                    {
                        this.odoEndField.setString(Integer.toString(record.odoEnd));
                    }
                    else
                    {
                        this.odoEndField.setString("");
                    }

                    this.mileageForm.setTitle("Edit Mileage - "+client.name);
                    display.setCurrent(this.mileageForm);
                }
            }
            else if(displayable == this.helpMenu)
            {
                // With email disabled, the list shows Clients, Mileage, Viewing Mileage and
                // Settings. Picking position 3 meets the blank menuItems[3] in the loop, which
                // raises the index to 4 and opens the Settings topic.
                this.navigationStack.push(displayable);
                // Blank entries are not listed, so the list index skips past them to the index
                // into both menuItems and helpTexts.
                for(int i=0; i<=selectedIndex; i++)
                {
                    if(menuItems[i].length() == 0)
                    {
                        selectedIndex++;
                    }
                }
                showHelpTopic(selectedIndex);
            }
        }
    }

    //*************************************************************************
    // finds the last odometer reading for the selected client.
    //*************************************************************************
    public final int findLastOdometer()
    {
        // Scans the selected client's mileages. A record is taken only when its date is no earlier
        // than the last one taken and its odoEnd exceeds the best so far, so the result follows
        // list order, which saveMileages keeps newest first. In that order, a later trip ending at
        // 500 is taken and an earlier one ending at 800 is skipped by date, giving 500. Returns 0
        // when no record has a positive odoEnd.
        MileageRecord record;
        long lastDate = 0, date;
        int maxOdo = 0;
        
        for(int i=0; i < this.mileageRecords.size(); i++)
        {
            record = (MileageRecord) this.mileageRecords.elementAt(i);

            if(record.clientId == this.selectedClientId)
            {
                if((date = record.date.getTime()) >= lastDate)
                {
                    if(record.odoEnd > maxOdo)
                    {
                        lastDate = date;
                        maxOdo = record.odoEnd;
                    }
                }
            }
        }

        return maxOdo;
    }

    // ************************************************************************
    // itemStateChanged
    // called when one of our form fields has been changed.
    // ************************************************************************
    public void itemStateChanged(Item item)
    {
        // Only the odometer fields trigger a recalculation. A typed distance stays as entered
        // until an odometer field changes or validateDistance runs.
        if((item == this.odoStartField) || (item == this.odoEndField))
        {
            recalcDistance();
        }
    }

    //*************************************************************************
    // formatDate().
    // formats Date as required.
    //*************************************************************************
    public final String formatDate(Calendar cal)
    {
        String date = "";
        // Calendar months are zero-based, hence the +1. Day and month are padded to two digits and
        // the year is printed in full: the 5th of March becomes 05/03/ plus the year, or 03/05/
        // plus the year with useUsDate.
        int day = cal.get(Calendar.DAY_OF_MONTH), month = cal.get(Calendar.MONTH)+1;

        if(useUsDate)
        {
            if(month < 10)
            {
                date += "0";
            }

            date += month+"/";

            if(day < 10)
            {
                date += "0";
            }

            date += day+"/"+cal.get(Calendar.YEAR);
        }
        else
        {
            if(day < 10)
            {
                date += "0";
            }

            date += day+"/";

            if(month < 10)
            {
                date += "0";
            }

            date += month+"/"+cal.get(Calendar.YEAR);
        }

        return date;
    }

    //*************************************************************************
    // sortClients.
    // alphabetically sorts the client vector.
    //*************************************************************************
    public final void sortClients()
    {
        // Insertion sort on lower-cased names. Each client goes before the first sorted entry
        // whose name compares greater, or at the end, so equal names keep their original order.
        // For example, bob, Alice, carl gives [bob], then Alice placed before bob, then carl
        // appended.
        ClientRecord client;
        Vector sorted = new Vector();

        // insertion sort:
        for(Enumeration clientE = this.clients.elements(); clientE.hasMoreElements();)
        {
            int index = 0;
            client = (ClientRecord) clientE.nextElement();
            boolean inserted = false;

            for(Enumeration sortedE = sorted.elements(); sortedE.hasMoreElements() && !inserted;)
            {
                if(((ClientRecord) sortedE.nextElement()).name.toLowerCase().compareTo(client.name.toLowerCase()) > 0)
                {
                    sorted.insertElementAt(client, index);
                    inserted = true;
                }

                // index is the position of the entry just compared, so insertElementAt places the
                // client directly before it.
                index++;
            }

            if(!inserted)
            {
                sorted.addElement(client);
            }
        }

        // this.clients becomes a new Vector, so references to the old one no longer track the
        // list. A valid selectedClientIndex must come from a selector built after this.
        this.clients = new Vector();
        for(Enumeration sortedE = sorted.elements();
            sortedE.hasMoreElements();)
        {
            this.clients.addElement(sortedE.nextElement());
        }
    }

    //*************************************************************************
    // sortMileageRecords.
    // sorts mileage records by date, newest first.
    //*************************************************************************
    public final void sortMileageRecords()
    {
        MileageRecord record;
        Vector sorted = new Vector();
        // The two Calendars are reused across comparisons. Each record goes before the first
        // sorted record whose date is strictly earlier, so dates run newest first and equal dates
        // keep their order: dates 5, 9, 5 give [5], then [9, 5], then the second 5 after the
        // first.
        Calendar recordCal = Calendar.getInstance(), sortedCal = Calendar.getInstance();

        for(Enumeration recordE = this.mileageRecords.elements(); recordE.hasMoreElements();)
        {
            record = (MileageRecord) recordE.nextElement();
            recordCal.setTime(record.date);
            int index = 0;
            boolean inserted = false;

            for(Enumeration sortedE = sorted.elements(); sortedE.hasMoreElements() && !inserted;)
            {
                sortedCal.setTime(((MileageRecord)sortedE.nextElement()).date);

                if(sortedCal.before(recordCal))
                {
                    sorted.insertElementAt(record, index);
                    inserted = true;
                }

                index++;
            }

            if(!inserted)
            {
                sorted.addElement(record);
            }
        }

        // mileageRecords becomes a new Vector, so references to the old one, such as an
        // Enumeration taken before the save, no longer track the list.
        this.mileageRecords = new Vector();
        for(Enumeration sortedE = sorted.elements();
            sortedE.hasMoreElements();)
        {
            this.mileageRecords.addElement(sortedE.nextElement());
        }
    }

    // ************************************************************************
    // VservManager lifecycle hooks
    // ************************************************************************

	public void startMainApp()
	{

	}

	public void pauseMainApp()
	{

	}

	public void destroyMainApp(boolean unconditional)
	{

	}

	public void pauseApp()
	{
		// Pause events are ignored until VservManager.startMainApp is set; after that they go to
		// pauseMainApp.
		if(!VservManager.startMainApp) return;
		pauseMainApp();
	}

	public void destroyApp(boolean unconditional)
	{

		// Forwards to destroyMainApp. Both exit paths in handleCommand call this with false before
		// handing over to VservManager.
		destroyMainApp(unconditional);
	}

    // ************************************************************************
    // main application construction.
    // ************************************************************************
    public void constructorMainApp()
    {
        // Texts and defaults are set before anything reads them. The strings feed alerts and forms
        // built in run(), and the setting defaults stay in force unless loadSettings finds a saved
        // store.
        this.aboutText = "This application is brought to you by Example Studio Ltd.\n\nFor more information visit www.studio.example or contact us on mobile@studio.example";
        this.noClientsText = "You must have at least one client to use this function. Please select Clients > Add Client from the main menu to create a new client.";
        this.noMileageText = "This client does not currently have any mileage records.";
        this.emailIntroText = "Enter your email address below and select 'Continue' to send you mileage data to your email address.\n\n";
        this.duplicateClientText = "Sorry, a client with that name already exists.";
        this.invalidDistanceText = "Please input a positive distance value for your client.";
        this.mode = NEW_CLIENT;
        // Short names appear in month report titles, and full names fill the year start choice
        // group, in Calendar.MONTH order.
        this.shortMonthNames = new String[] { "Jan", "Feb", "Mar", "Apr", "May",
                                              "Jun", "Jul", "Aug", "Sep", "Oct",
                                              "Nov", "Dec" };
        this.monthNames = new String[] { "January", "February", "March", "April", "May",
                                         "June", "July", "August", "September", "October",
                                         "November", "December" };
        this.yearStartMonth = 0;
        this.useKilometers = false;
        this.useUsDate = false;
        this.debugLogging = false;
        this.startupPhase = 1;

        // ********************************************************************
        // initialise global configuration:
        // ********************************************************************
        AppConfig.init(this);

        ConnectionAlert.showAlert(this);

        // ********************************************************************
        // construction:
        // ********************************************************************
        this.display = Display.getDisplay(this);
        // AppConfig.init must run before its flags are read, here and in run(). exitCommand is
        // created before the startup thread because run() adds it to the screens it builds.
        this.exitCommand = new Command("Exit", Command.EXIT, 0);

        // ********************************************************************
        // phase 1:
        // ********************************************************************

        // create loading canvas:
        this.loadingScreen = new LoadingScreen("/loading.png", 15, 8);
        // The loading screen must exist before run() starts, since it is current during both
        // startup passes and is reused for every email send. run() adds Back to it later.
        if(AppConfig.showExitCommand)
        {
            this.loadingScreen.addCommand(this.exitCommand);
        }
        this.loadingScreen.start();

        // show loading screen while initialising rest of the application:
        display.setCurrent(this.loadingScreen);

        // switch to phase one:
        this.startupPhase = 1;

        // and continue in another thread:
        Thread thread = new Thread(this);
        // startupPhase is 1, so this thread takes the splash branch of run().
        thread.start();
    }

    protected void startApp() 
    {

	// Once VservManager.startMainApp is set, each call goes to startMainApp and nothing else.
	if(VservManager.startMainApp)
	{
		startMainApp();
		return;
	}

        	// The static flag lets only the first call create a VservManager and call showAtStart;
        	// later calls return at once.
        	if(isStartInstanceRunning) return;     
                isStartInstanceRunning = true;         
                configHashTable = new Hashtable();

		configHashTable.put("appId",     "YOUR_VSERV_APP_ID");       // Vserv app id
          	configHashTable.put("viewMandatory",     "true");        
		new VservManager(this, configHashTable).showAtStart();
    }
}
