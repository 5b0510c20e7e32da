/*
 * Hosts the launcher's home screen: on creation it registers package-change and plugin-result
 * receivers, shows the license when the stored build number differs from the installed one, then
 * either runs the intro on first start or builds the Layout and LayoutContainer directly.
 * Asynchronous work is tracked in request_map, which maps request numbers to Callable objects that
 * are used once, by onActivityResult or by the plugin-result broadcast. The options menu mirrors
 * the layout's clipboard mode and lock state, and the lock item is synced only after both the menu
 * and the layout exist. Settings are pushed into preferences before the preferences screen opens
 * and read back when it returns, and that screen's result may also restart, reset or close the
 * app.
 */
package de.lanleza.hybridlauncher;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;
import android.view.WindowManager;

import de.lanleza.hybridlauncher_lite.R;

import java.io.File;
import java.util.HashMap;

public class HybridLauncher extends Activity {

    /**
     * Source of request numbers for GetNextRequestNumber; being static, it keeps counting across
     * activity instances within one process, and starting at 1337 keeps generated numbers away
     * from REQUEST_PREFERENCES (0), which onActivityResult handles without a callback.
     */
    static int next_req = 1337;

    /**
     * Menu item ids; each is also passed as the item's order, so the items appear in this numeric
     * order.
     */
    private static final int MENU_PASTE = 0;
    private static final int MENU_CANCEL = 1;
    private static final int MENU_GENERATE_LAYOUT = 2;
    private static final int MENU_ADD = 3;
    private static final int MENU_LAYOUT = 4;
    private static final int MENU_LAYOUT_RELOAD = 5;
    private static final int MENU_LAYOUT_LOCK = 6;
    private static final int MENU_LAYOUT_DELETE = 7;
    private static final int MENU_SET_WALLPAPER = 8;
    private static final int MENU_SETTINGS = 9;
    private static final int MENU_SYSTEM_SETTINGS = 10;

    static final int REQUEST_PICK_IMAGE = 420;
    static final int REQUEST_PICK_CONTACT = 583;

    /**
     * Request code of the preferences screen started by ShowSettings; it never has an entry in
     * request_map and is handled by the fallback branch of onActivityResult.
     */
    static final int REQUEST_PREFERENCES = 0;

    /**
     * Result codes the preferences screen can return; onActivityResult maps them to Exit, Restart
     * and Reset, with RESULT_HARD_RESTART handled the same as RESULT_RESTART.
     */
    static final int RESULT_CLOSE_ALL = 5;
    static final int RESULT_RESTART = 6;
    static final int RESULT_RESET = 7;
    static final int RESULT_HARD_RESTART = 8;

    LayoutContainer layout_container;
    Layout layout;

    private Menu menu;
    private MenuItem menu_paste;
    private MenuItem menu_cancel;
    private MenuItem menu_generate_layout;
    private MenuItem menu_add;
    private SubMenu menu_layout;
    private MenuItem menu_layout_reload;
    private MenuItem menu_layout_lock;
    private MenuItem menu_layout_delete;
    private MenuItem menu_set_wallpaper;
    private MenuItem menu_settings;
    private MenuItem menu_system_settings;

    /**
     * Pending callbacks keyed by request number; StartService and StartActivityForResult add
     * entries, and each is removed after its single result is delivered, or at once when the
     * launch fails.
     */
    HashMap<Integer, Callable> request_map = new HashMap<Integer, Callable>();
    /**
     * Set from the return value of a result callback in onActivityResult so that the next onResume
     * skips re-applying settings and resuming the layout; onResume clears it again.
     */
    boolean intercept_on_resume = false;

    private final BroadcastReceiver applications_receiver = new Utilities.ApplicationsIntentReceiver(this);

    boolean show_status_bar = true;

    boolean first_start = true;

    /**
     * Counts the two events that must both happen before the lock item can be synced: the layout
     * finishing its load in LayoutInited and the menu being built in onCreateOptionsMenu. Either
     * may come first; only the increment that reaches 2 calls UpdateMenuLock, and Init resets the
     * count to 0.
     */
    private int layout_and_option;

    /**
     * Receives plugin results sent with Utilities.ACTION_PLUGIN_RESULT: the extra hbr_ex_pl_id
     * selects the callback registered by StartService, and hbr_ex_pl_result (0 if absent) is
     * passed to it. Ids without a pending callback, including the default -1, are ignored, and a
     * callback is dropped after one call.
     */
    private final BroadcastReceiver service_receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            if( extras != null )
            {
                int id = extras.getInt( "hbr_ex_pl_id", -1 );
                Callable callable = request_map.get( id );
                if( callable != null )
                {
                    callable.Call( extras.getInt( "hbr_ex_pl_result", 0 ) );
                    request_map.remove( id );
                }
            }
        }
    };

    @Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

        Utilities.Initialize( this, true );

        // Window features must be requested before setContentView, which happens later in
        // InitLayout.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
 
        // Package added, removed and changed broadcasts carry a package: data URI, so the filter
        // needs the package scheme to match them.
        IntentFilter filter = new IntentFilter();
        filter.addAction( Intent.ACTION_PACKAGE_ADDED );
        filter.addAction( Intent.ACTION_PACKAGE_REMOVED );
        filter.addAction( Intent.ACTION_PACKAGE_CHANGED );
        filter.addAction( "android.intent.action.CREATE_SHORTCUT" );
        filter.addDataScheme( "package" );
        registerReceiver( applications_receiver, filter );
        // Routes results of plugin services started through StartService to service_receiver.
        registerReceiver( service_receiver, new IntentFilter( Utilities.ACTION_PLUGIN_RESULT ) );

        // versionCode of the installed app; it stays 0 if the lookup throws.
        int build = 0;
        try { build = Utilities.package_manager.getPackageInfo( getPackageName(), 0 ).versionCode; }
        catch( Exception e ) {}

        int saved_build = Utilities.ReadPreference( Integer.class, "hybridlauncher_installed_version" );

        final int final_build = build;

        Callable callable = new Callable() {
            @Override
            public void Cancel()
            {
                finish();
            }

            @Override
            public void Call()
            {
                Utilities.SavePreference( "hybridlauncher_installed_version", final_build );
                Init();
            }
        };

        // A stored build that differs from the installed one shows the license first; accepting
        // stores the current build and continues with Init, while declining finishes the activity.
        // With matching builds Init runs at once.
        if( final_build != saved_build )
            Utilities.ShowLICENSE( HybridLauncher.this, callable, false );
        else
            Init();

	}

    /**
     * Starts the launcher proper. Menu references are cleared so UpdateMenu and UpdateMenuLock do
     * nothing until onCreateOptionsMenu builds the items again, and the sync counter restarts at
     * 0. On first start the intro runs and builds the layout itself once configured.
     */
    void Init()
    {
        menu = null;
        menu_paste = null;
        menu_cancel = null;
        menu_generate_layout = null;
        menu_add = null;
        menu_layout = null;
        menu_layout_reload = null;
        menu_layout_lock = null;
        menu_layout_delete = null;
        menu_set_wallpaper = null;
        menu_settings = null;
        menu_system_settings = null;
        layout_and_option = 0;

        // zu Beginn ueberpruefen wir, ob das das erste mal gestartet wurde
        first_start = Utilities.ReadPreference( Boolean.class, "hybridlauncher_first_start" );

        if( first_start )
        {
            ShowIntro();
        }
        else
        {
            InitLayout( false );
        }
    }

    /**
     * Builds a fresh Layout inside a LayoutContainer and makes it the content view; the directory
     * is loaded only after the layout reports it is initialized, via LayoutInited. generate_layout
     * is true only when coming from the intro, so a default layout file is created for the start
     * directory.
     */
    void InitLayout( final boolean generate_layout )
    {
        try
        {
            layout = new Layout( this );
        }
        catch( Layout.NoParentException e )
        {
            e.printStackTrace();
        }
        layout_container = new LayoutContainer( this );
        layout_container.SetLayout( layout );

        setContentView( layout_container );

        layout.NotifyInited( new Callable()
        {
            @Override
            public void Call()
            {
                LayoutInited( generate_layout );
            }
        } );
    }

    /**
     * Chooses the directory to show: the saved general_current_directory (written in onPause) if
     * it is set and still exists, otherwise the home directory.
     */
    void LayoutInited( boolean generate_layout )
    {
        String current_path = Utilities.ReadPreference( String.class, "general_current_directory" );
        File root;
        if( current_path != null && ( root = new File( current_path ) ).exists() ) {}
        else
        {
            root = Utilities.GetHomeDirectory();
        }
        // A default layout is written only when the directory has no layout file yet, so an
        // existing one is never overwritten.
        if( generate_layout )
        {
            File layout_file = Layout.GetLayoutFile( root );
            if( !layout_file.exists() )
                Utilities.CreateDefaultLayout( layout, layout_file, false );
        }
        layout.SetAndLoadPath( root );

        // Second of the two events counted in layout_and_option; see onCreateOptionsMenu for the
        // other.
        if( ++layout_and_option == 2 )
            UpdateMenuLock( layout.locked );
    }

    /**
     * Applies the stored language, orientation, transparent-status and status-bar preferences;
     * runs on each onResume that is not intercepted, so changes made in the preferences screen
     * take effect on return.
     */
    void ProcessSettings()
    {
        // gewaehlte sprache
        String language = Utilities.ReadPreference( String.class, "general_language" );
        Utilities.UpdateLocale( language );

        String orientation = Utilities.ReadPreference( String.class, "general_orientation" );
        Utilities.UpdateOrientation( this, orientation );

        boolean transparent_status = Utilities.ReadPreference( Boolean.class, "appearance_transparent_status_bar" );
        Utilities.SetTransparentStatusBar( this, transparent_status );

        // statusbar
        show_status_bar = Utilities.ReadPreference( Boolean.class, "appearance_show_status_bar" );
        UpdateStatusBar();
    }

    /**
     * Flips status bar visibility, applies it and commits the choice at once, so ProcessSettings
     * reads the new value on the next resume.
     */
    void ToggleNotificationBar()
    {
        show_status_bar = !show_status_bar;
        UpdateStatusBar();
        Utilities.SavePreference( "appearance_show_status_bar", show_status_bar );
        Utilities.CommitPreferenceEdits();
    }

    // statusleiste ein oder ausblenden
    void UpdateStatusBar()
    {
        // FLAG_FULLSCREEN hides the status bar; clearing it shows the bar again.
        if( show_status_bar )
            getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
        else
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
    }

    /**
     * Launches the intro under a generated request number. Any result other than
     * Intro.RESULT_CONFIGURED finishes the launcher; a configured result records that the first
     * start is done and builds the layout with a default layout file. The callback returns true in
     * both cases, so the onResume that follows skips ProcessSettings.
     */
    void ShowIntro()
    {
        Intent intent = new Intent( this, Intro.class );
        StartActivityForResult( intent, GetNextRequestNumber(), new Callable()
        {
            @Override
            public boolean Call( int result_code, Intent data )
            {
                if( result_code != Intro.RESULT_CONFIGURED )
                {
                    finish();
                }
                else
                {
                    first_start = false;
                    Utilities.SavePreference( "hybridlauncher_first_start", first_start );
                    InitLayout( true );
                }
                return true;
            }
        } );
    }

	/**
	 * Runs the path action in the exec_path extra, if present, on the current layout; returns true
	 * only when one was given and Utilities.Exec reported success, which tells onNewIntent the
	 * intent was a path action.
	 */
	boolean ProcessParameters( Bundle extras)
	{
        boolean exec = false;
		
		if(extras != null)
		{
            String exec_path = extras.getString( "exec_path" );
            if( exec_path != null )
            {
                Utilities.CLog( "path action: " + exec_path );
                exec |= Utilities.Exec( layout, exec_path, null, true );
            }
		}
		
		return exec;
	}

    @Override
    protected void onNewIntent( Intent intent )
    {
        super.onNewIntent( intent );

        // Until the intro has been completed, any new intent reopens it instead of acting on the
        // layout.
        if( first_start )
        {
            ShowIntro();
        }
        else
        {
            boolean exec = ProcessParameters( intent.getExtras() );
            String action = intent.getAction();

            // wenn nicht ueber eine path action gestartet wurde, bei jedem onNewIntent der Home-Taste beenden
            if( !exec && intent != null && action != null && action.equals( "android.intent.action.MAIN" ) )
            {
                // Closes an open options menu or other panel whenever the launcher is brought up
                // through MAIN.
                getWindow().closeAllPanels();

                // ist Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT nicht gesetzt, wurde die Home-Taste gedrueckt,
                // also muss layout.HomeKey() aufgerufen werden
                boolean invoke_home = ( intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT ) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
                Utilities.CLog( "home pressed, invoking layout home ? " + invoke_home );

                if( layout != null && invoke_home )
                    layout.HomeKey();
            }
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu( Menu m )
	{
        // Keeps the menu and every item so UpdateMenu and UpdateMenuLock can change them later;
        // reload, the checkable lock item and delete sit in the MENU_LAYOUT submenu.
        menu = m;
		menu_paste = menu.add( Menu.NONE, MENU_PASTE, MENU_PASTE, R.string.menu_paste ).setIcon( R.drawable.ic_action_paste );
		menu_cancel = menu.add( Menu.NONE, MENU_CANCEL, MENU_CANCEL, R.string.menu_cancel ).setIcon( R.drawable.ic_action_cancel );
		menu_generate_layout = menu.add( Menu.NONE, MENU_GENERATE_LAYOUT, MENU_GENERATE_LAYOUT, R.string.menu_generate_layout ).setIcon( R.drawable.folder_default );
        menu_add = menu.add( Menu.NONE, MENU_ADD, MENU_ADD, R.string.menu_add ).setIcon( R.drawable.ic_action_new );

        menu_layout = menu.addSubMenu(Menu.NONE, MENU_LAYOUT, MENU_LAYOUT, R.string.menu_layout).setIcon(R.drawable.folder);
        menu_layout_reload = menu_layout.add( Menu.NONE, MENU_LAYOUT_RELOAD, MENU_LAYOUT_RELOAD, R.string.menu_layout_reload ).setIcon( R.drawable.restart );
        menu_layout_lock = menu_layout.add( Menu.NONE, MENU_LAYOUT_LOCK, MENU_LAYOUT_LOCK, R.string.menu_layout_lock ).setIcon(R.drawable.key).setCheckable( true );
        menu_layout_delete = menu_layout.add( Menu.NONE, MENU_LAYOUT_DELETE, MENU_LAYOUT_DELETE, R.string.menu_layout_delete ).setIcon( R.drawable.trash );


        menu_set_wallpaper = menu.add( Menu.NONE, MENU_SET_WALLPAPER, MENU_SET_WALLPAPER, R.string.menu_set_wallpaper ).setIcon(R.drawable.ic_action_picture);
		menu_settings = menu.add( Menu.NONE, MENU_SETTINGS, MENU_SETTINGS, R.string.menu_settings ).setIcon(R.drawable.pencil);
		menu_system_settings = menu.add( Menu.NONE, MENU_SYSTEM_SETTINGS, MENU_SYSTEM_SETTINGS, R.string.menu_system_settings ).setIcon(R.drawable.settings);

        // Counts as the menu event of layout_and_option; if the menu is built before the layout
        // has loaded, the lock item is synced later from LayoutInited instead.
        if(++layout_and_option == 2)
            UpdateMenuLock( layout.locked );

        UpdateMenu();
        return true;
	}

    /**
     * Shows or hides the clipboard and generate-layout items from the layout's current state.
     * Checking menu_paste alone is enough because onCreateOptionsMenu creates all items together
     * and Init clears them together. Without a layout all three are hidden.
     */
    void UpdateMenu()
    {
        if( menu_paste != null )
        {
            if( layout == null )
            {
                menu_paste.setEnabled( false );
                menu_paste.setVisible( false );
                menu_cancel.setEnabled( false );
                menu_cancel.setVisible( false );
                menu_generate_layout.setEnabled( false );
                menu_generate_layout.setVisible( false );
            }
            else
            {
                // layout generieren in menu
                if( layout.loaded_full && layout.pseudo )
                {
                    menu_generate_layout.setEnabled( true );
                    menu_generate_layout.setVisible( true );
                }
                else
                {
                    menu_generate_layout.setEnabled( false );
                    menu_generate_layout.setVisible( false );
                }

                // Cut falls through into the copy case: in cut mode both Cancel and Paste are
                // shown, in copy mode Paste is shown and Cancel keeps its previous state, and any
                // other mode hides both.
                switch( layout.operation_mode )
                {
                    // cut
                    case Layout.ITEM_OPERATION_CUT:
                        menu_cancel.setEnabled( true );
                        menu_cancel.setVisible( true );
                    // copy
                    case Layout.ITEM_OPERATION_COPY:
                        menu_paste.setEnabled( true );
                        menu_paste.setVisible( true );
                        break;
                    default:
                        menu_paste.setEnabled( false );
                        menu_paste.setVisible( false );
                        menu_cancel.setEnabled( false );
                        menu_cancel.setVisible( false );
                        break;
                }
            }
        }
    }

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Layout actions are skipped while no layout exists, and every selection is reported as
		// handled by returning true.
		switch( item.getItemId() )
		{
            case MENU_PASTE:
                if( layout != null )
                    layout.PasteOperationItem();
                break;
            case MENU_CANCEL:
                if( layout != null )
                    layout.CancelOperationItem();
                break;
            case MENU_GENERATE_LAYOUT:
                if( layout != null )
                {
                    if( layout.path != null )
                    {
                        // Creates the layout file for the current directory if it is missing, then
                        // reloads so the layout picks it up; unlike in LayoutInited,
                        // CreateDefaultLayout receives true here.
                        File layout_file = Layout.GetLayoutFile( new File( layout.path ) );
                        if( !layout_file.exists() )
                            Utilities.CreateDefaultLayout( layout, layout_file, true );
                        layout.Reload();
                    }
                }
                break;
            case MENU_ADD:
                if( layout != null )
                    layout.DialogAddItem();
                break;
            case MENU_LAYOUT_RELOAD:
                if( layout != null )
                    layout.Reload();
                break;
            case MENU_LAYOUT_LOCK:
                if( layout != null )
                {
                    // The checked state is toggled first, then copied into the layout and saved,
                    // so the menu and the stored layout agree.
                    UpdateMenuLock( !menu_layout_lock.isChecked() );
                    layout.locked = menu_layout_lock.isChecked();
                    layout.SaveLayout();
                }
                break;
            case MENU_LAYOUT_DELETE:
                ShowDeleteLayoutDialog();
                break;
			case MENU_SETTINGS:
				ShowSettings();
				break;
            case MENU_SET_WALLPAPER:
                ShowWallpaperChooser();
                break;
			case MENU_SYSTEM_SETTINGS:
				ShowSystemSettings();
				break;
		}

		return true;
	}

    /**
     * Asks before deleting; only the positive button removes the .layout file in the layout's
     * directory, shows a toast and reloads. Because the dialog is not cancelable, Back does not
     * dismiss it.
     */
    void ShowDeleteLayoutDialog()
    {
        AlertDialog.Builder ad = new AlertDialog.Builder( this );
        ad.setCancelable( false );
        ad.setIcon( R.drawable.icon );
        ad.setTitle( R.string.delete_layout_dialog_title );
        ad.setMessage( R.string.delete_layout_dialog_message);
        ad.setPositiveButton( R.string.delete_layout_dialog_positive, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                if( layout != null )
                {
                    File file = new File( layout.path, ".layout" );file.delete();
                    Utilities.Toast( R.string.layout_deleted );
                    layout.Reload();
                }
            }
        });
        ad.setNegativeButton( R.string.delete_layout_dialog_negative, null );
        ad.show();
    }

    /**
     * Sets the check mark and switches the title to the action the next tap performs, so a locked
     * layout shows the unlock title. Does nothing before the menu exists.
     */
    void UpdateMenuLock( boolean lock )
    {
        if( menu_layout_lock != null )
        {
            menu_layout_lock.setChecked( lock );
            if( lock )
                menu_layout_lock.setTitle( R.string.menu_layout_unlock );
            else
                menu_layout_lock.setTitle( R.string.menu_layout_lock );
        }
    }

    /**
     * Fixed notification id, so each ShowLiteNotification replaces the previous one and
     * HideLiteNotification cancels it.
     */
    int lite_notification_id = 17589;
    
    /**
     * Posts an ongoing notification at maximum priority that tapping does not remove and that
     * opens SocialDialog; onResume shows it and onPause removes it, so it is up only between those
     * two callbacks.
     */
    public void ShowLiteNotification()
    {
        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder( this );
        builder.setSmallIcon( R.drawable.icon_lite );
        builder.setContentTitle( Utilities.res.getString( R.string.app_name_lite ) );
        builder.setContentText( Utilities.res.getString( R.string.lite_notification_message ) );
        builder.setAutoCancel( false );
        builder.setOngoing( true );
        builder.setPriority( NotificationCompat.PRIORITY_MAX );
        
        PendingIntent pending = PendingIntent.getActivity( this, 0, new Intent( this, SocialDialog.class ), PendingIntent.FLAG_UPDATE_CURRENT );
        builder.setContentIntent( pending );
        
        Utilities.notification_manager.notify( lite_notification_id, builder.build() );
    }
    
    public void HideLiteNotification()
    {
        Utilities.notification_manager.cancel( lite_notification_id );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ShowLiteNotification();

        // Debug logging follows the preference, re-read on every resume.
        Utilities.debug = Utilities.ReadPreference( Boolean.class, "general_debug" );

        // Skipped once when a result callback asked for it in onActivityResult; the flag is reset
        // either way.
        if( !intercept_on_resume )
        {
            ProcessSettings();

            if( layout != null ) layout.Resume();
        }
        intercept_on_resume = false;
    }

    // aktuellen Pfad und Parallax-Offsets des Layouts sichern
    @Override
    public void onPause()
    {
        HideLiteNotification();

        if( layout != null )
        {
            // general_current_directory is read back by LayoutInited the next time the layout is
            // built.
            Utilities.SavePreference( "general_current_directory", layout.path );
            Utilities.SavePreference( "general_wallpaper_parallax_offset_x", layout.wallpaper_parallax_offset_x );
            Utilities.SavePreference( "general_wallpaper_parallax_offset_y", layout.wallpaper_parallax_offset_y );
        }
        super.onPause();
    }

    @Override
    public void onStart()
    {
        // App widgets receive updates only while the launcher is visible, between onStart and
        // onStop.
        Utilities.widget_host.startListening();
        super.onStart();
    }

    @Override
    public void onStop()
    {
        Utilities.widget_host.stopListening();
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // Unregisters the two receivers registered in onCreate.
        unregisterReceiver( applications_receiver );
        unregisterReceiver( service_receiver );
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent( KeyEvent event )
    {
        // The layout sees every key event first. A Back release is then consumed by returning
        // false without calling super, so the activity's default back handling does not run; all
        // other events take the default dispatch.
        final int action = event.getAction();
        final int key_code = event.getKeyCode();

        if( layout != null )
            layout.KeyEvent( event );

        switch (action) {
            case KeyEvent.ACTION_DOWN:
                switch( key_code )
                {
                    default:
                        return super.dispatchKeyEvent(event);
                }
            case KeyEvent.ACTION_UP:
                switch( key_code )
                {
                    case KeyEvent.KEYCODE_BACK:
                        return false;
                    default:
                        return super.dispatchKeyEvent(event);
                }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Results of launches made through StartActivityForResult go to their callback, which is
        // removed after one call.
        final Callable callable = request_map.get( requestCode );

        if( callable != null )
        {
            // WORKAROUND : onResume wird aufgerufen, nachdem this.startActivityForResult in Call der ergebnislosen Callables
            // aufgerufen wird. Mit diesem Workaround wollen wir das abfangen.
            intercept_on_resume = callable.Call( resultCode, data );
            request_map.remove( requestCode );
        }
        else
        {
            // REQUEST_PREFERENCES is the preferences screen started in ShowSettings. A layout, if
            // there is one, reloads its preferences and the lock item is resynced before any
            // restart or exit.
            if( requestCode == REQUEST_PREFERENCES )
            {
                if( layout != null )
                {
                    layout.UpdateFromPreferences();
                    UpdateMenuLock( layout.locked );
                }

                // Other result codes, such as a plain back from the preferences screen, only
                // trigger the reload above.
                switch( resultCode )
                {
                    case RESULT_CLOSE_ALL:
                        Exit();
                        break;
                    case RESULT_RESTART:
                        Restart();
                        break;
                    case RESULT_HARD_RESTART:
                        Restart();
                        break;
                    case RESULT_RESET:
                        Reset();
                        break;
                }
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Starts a plugin service whose result arrives later through service_receiver. The callback is
     * registered before the start so a quick reply still finds it, and removed again when
     * startService returns null because no service matched or when it throws; returns whether the
     * start succeeded.
     */
    boolean StartService( Intent intent, int req, Callable callable )
    {
        boolean success = true;
        request_map.put( req, callable );
        try
        {
            if( startService( intent ) == null )
            {
                request_map.remove( req );
                success = false;
            }
        }
        catch( Exception ex )
        {
            request_map.remove( req );
            success = false;
        }
        return success;
    }

    /**
     * Registers the callback under req before launching so onActivityResult can find it. When no
     * activity handles the intent, the callback's Cancel runs, its entry is removed and false is
     * returned.
     */
    boolean StartActivityForResult( Intent intent, int req, Callable callable )
    {
        boolean success = true;
        request_map.put( req, callable );
        try
        {
            startActivityForResult( intent, req );
        }
        catch( ActivityNotFoundException e )
        {
            callable.Cancel();
            request_map.remove( req );
            success = false;
        }
        return success;
    }

    /**
     * Returns the current counter and then advances it: the first call yields 1337, the next 1338.
     */
    static int GetNextRequestNumber()
    {
        return next_req++;
    }

    void Reset()
    {
        Utilities.ClearApplicationData();
        Restart();
    }

    /**
     * Has the alarm manager launch this activity 200 ms from now, then kills the own process; the
     * new process starts again from onCreate with fresh static state such as next_req.
     */
    void Restart()
    {
        AlarmManager alm = (AlarmManager)getSystemService( Context.ALARM_SERVICE );
        alm.set( AlarmManager.RTC, System.currentTimeMillis() + 200, PendingIntent.getActivity( this, 0, new Intent( getBaseContext(), HybridLauncher.class ), 0 ) );
        android.os.Process.killProcess( android.os.Process.myPid() );
        finish();
    }

    void Exit()
    {
        finish();
    }

    /**
     * Wraps the set-wallpaper intent in a chooser titled like the menu item, so the user picks
     * which app sets the wallpaper.
     */
    private void ShowWallpaperChooser()
    {
        Intent intent = new Intent( Intent.ACTION_SET_WALLPAPER );
        Utilities.StartActivity( Intent.createChooser( intent, getString(R.string.menu_set_wallpaper) ) ); 
    }

	/**
	 * Publishes whether a layout exists, and the layout's own settings, to preferences so the
	 * preferences screen can show them; onActivityResult reads them back under
	 * REQUEST_PREFERENCES. If no preferences activity can be found nothing happens.
	 */
	void ShowSettings()
	{
        Utilities.SavePreference( "layout_current_layout", layout != null );
        if( layout != null )
            layout.SaveToPreferences();
        Intent intent = new Intent(this, Preferences.class);
        try { startActivityForResult(intent, REQUEST_PREFERENCES); } catch(ActivityNotFoundException e) {}
	}

    /**
     * Opens the device's system settings screen through the public settings action.
     */
    void ShowSystemSettings()
    {
        Intent intent = new Intent( "android.settings.SETTINGS" );
        Utilities.StartActivity( intent );
    }
}
