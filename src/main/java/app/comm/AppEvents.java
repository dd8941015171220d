package app.comm;

import java.util.Locale;

/**
 * Named events with a category and a name
 */
public abstract class AppEvents
{
    public static final AppEvent OPEN_APP = new AppEvent("Open", "App opened");

    public static final AppEvent DEMO_TIME = new AppEvent("Demo mode time", "%s");
    
    public static final AppEvent CONNECTED_TIME = new AppEvent("Connected mode time", "%s");

    public static final AppEvent AT_HOME_OVERRIDE = new AppEvent("State changed", "At home override");
    public static final AppEvent AWAY = new AppEvent("State changed", "Away");
    public static final AppEvent PAUSE = new AppEvent("State changed", "Pause");
    public static final AppEvent VACATION = new AppEvent("State changed", "Vacation");

    public static final AppEvent DEMO_LINK_CLICKED = new AppEvent("Demo mode", "Get Link clicked");
    public static final AppEvent ROOM_COUNT = new AppEvent("Room count", "%d");
    
    public static class AppEvent
    {
        public final String category;
        public final String name;
        private Object[] formatArgs;
        
        /**
         * Private, so the only events are the constants declared here.
         */
        private AppEvent(String category, String name)
        {
            this.category = category;
            this.name = name;
        }

        /**
         * A copy of this event whose %s or %d is filled from args; the constant stays unfilled.
         */
        public AppEvent withArgs(Object... args)
        {
            AppEvent event = new AppEvent(category, name);
            event.formatArgs = args;
            return event;
        }
        
        @Override
        public String toString()
        {
            // The name is itself a format pattern, so the %s and %d in the timing and count events
            // are filled from formatArgs (see withArgs) using the default locale.
            return String.format(Locale.getDefault(), "Cat: %s - Name: %s", category, String.format(Locale.getDefault(), name, formatArgs));
        }
    }
}
