package com.melvotor.soundrecorder.command;

import android.app.Activity;
import android.content.Context;

import com.melvotor.soundrecorder.event.EventBus;
import com.melvotor.soundrecorder.util.Logger;

/**
 * Defines a basic execution unit. A execution unit accepts some parameters
 * and then modifies data which are accessible from an enclosing context
 * depending on the concrete execution policy.
 */
public abstract class BaseCommand {
    /**
     * The simple class name of the concrete command, used as its log tag.
     */
    protected final String tag = getClass().getSimpleName();

    private CommandHost host;

    private EventBus bus;

    private Context context;

    private Context applicationContext;

    protected final Context getContext() {
        return context;
    }

    /**
     * Valid only after execute() has stored the host; before that, host is null.
     */
    protected final Activity getActivity() {
        return host.getActivity();
    }

    protected final Context getAppContext() {
        return applicationContext;
    }

    /**
     * Runs the work of the concrete command. It is called only when context, bus and application
     * context are all non-null, and its result becomes the result of execute().
     */
    protected abstract boolean doExecute(CommandHost commandHost, Object... args);

    /**
     * Takes the contexts from the host and, if all of them are available,
     * runs doExecute() with the given arguments.
     *
     * @param commandHost Host that runs the command
     * @param args        Args to pass to the Command.
     * @return The result of the Command execution.
     */
    public boolean execute(CommandHost commandHost, Object... args) {
        Logger.debug(tag, "execute");
        if (commandHost == null) {
            throw new AssertionError("fail to execute command");
        }
        // The host and its contexts are kept in fields so that subclasses can reach them through
        // the getters inside doExecute().
        this.host = commandHost;
        this.context = host.getContext();
        this.bus = host.getBus();
        this.applicationContext = host.getApplicationContext();

        // If any of the three is missing, execute returns false and doExecute() is not run.
        if (context == null || bus == null || applicationContext == null) {
            Logger.error(tag, "execute failed. handler's context is not available");
            return false;
        }
        return doExecute(commandHost, args);
    }
}
