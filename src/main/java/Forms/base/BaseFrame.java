package Forms.base;

import java.awt.Window;

import javax.swing.JFrame;

/**
 * Base frame of the application windows: knows its open child window.
 */
public class BaseFrame extends JFrame
{
    /**
     * Set while some work waits to be finished; the frame is busy then.
     */
    protected boolean pending;

    /**
     * Null when no child window is open.
     */
    private Window activeWindow;

    public BaseFrame(Window owner, String name)
    {
        this.setName(name);
    }

    public void setActiveWindow(Window window)
    {
        this.activeWindow = window;
    }

    /**
     * @return `true` while a child window is open or some work is pending.
     */
    public boolean isBusy()
    {
        // Busy when either condition holds. setActiveWindow(null) clears only the child window
        // part.
        return this.activeWindow != null || this.pending;
    }
}
