/*
 * Watches a filesystem path for every event type and forwards each event, with the watched path
 * and the event's relative path, to each registered Callable. GetAndStartInstance keeps one shared
 * observer per path in the static registry and adds further callbacks to an existing one. Stop
 * removes a callback and, once none are left, drops the observer from the registry and stops
 * watching.
 */
package de.lanleza.hybridlauncher;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;

// File Observer
class INotify extends FileObserver
{
	private static ArrayList<INotify> all = new ArrayList<INotify>();

    private boolean watching;
	private ArrayList<Callable> calls;

    // observed path
    String absolute_path;

	private INotify( String path, Callable call )
	{
		super( path, FileObserver.ALL_EVENTS );

        watching = false;
        calls = new ArrayList<Callable>();

        absolute_path = path;

        AddCallable( call );
	}

    void AddCallable( Callable call )
	{
        synchronized( calls )
        {
		    calls.add( call );
        }
	}

    void AddCallables( ArrayList<Callable> call )
    {
        synchronized( calls )
        {
            calls.addAll( call );
        }
    }

	@Override
	public void onEvent( int event, String path )
	{
        if( absolute_path != null )
        {
            ArrayList<Callable> calls_clone;
            synchronized( calls )
            {
                // Callbacks run on the observer's event thread over a snapshot taken under the
                // lock, so a callback may add or remove callbacks without disturbing this loop,
                // and no lock is held while it runs.
                calls_clone = (ArrayList<Callable>)calls.clone();
            }
            for( final Callable call : calls_clone )
            {
                call.Call( event, absolute_path, path );
            }
        }
	}

    /**
     * Paths are matched with Utilities.SameFile rather than string equality, so two spellings of
     * one location share an observer.
     */
    static INotify GetAndStartInstance( String path, Callable call )
    {
        INotify ret = null;
        boolean found;

        // erzeuge/erhalte eventuell bereits vorhandene instanz und starte den observer
        File wp = new File( path );
        synchronized( all )
        {
            for( INotify inotify : all )
            {
                if( Utilities.SameFile( wp, new File( inotify.absolute_path ) ) )
                    ret = inotify;
            }

            // Created under the lock of the lookup, so two callers for one path share one observer.
            found = ret != null;
            if( ret == null )
            {
                ret = new INotify( path, call );
                all.add( ret );
            }
        }

        // Outside the lock of all, because Stop takes calls before all.
        if( found )
            ret.AddCallable( call );

        ret.Start();

        return ret;
    }

    void Start()
    {
        startWatching();
    }

    @Override
    public void startWatching()
    {
        super.startWatching();
        watching = true;
    }

	void Stop( Callable call )
	{
        synchronized( calls )
        {
		    calls.remove( call );
		    if( calls.isEmpty() )
		    {
                synchronized( all )
                {
			        all.remove( this );
                }
			    stopWatching();
		    }
        }
	}

    @Override
    public void stopWatching()
    {
        super.stopWatching();
        watching = false;
    }

    boolean isWatching()
    {
        return watching;
    }
}
