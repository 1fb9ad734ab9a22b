/*
 * Runs a task under a temporary thread name built from a format string and its arguments, then
 * restores the previous name.
 */
package garteto.ap;

public abstract class NamedRunnable implements Runnable
{
    protected final String name;
    
    public NamedRunnable(final String format, final Object... args) {
        this.name = Util.format(format, args);
    }
    
    protected abstract void execute();
    
    @Override
    public final void run() {
        // The old name is saved first so the finally block can restore it even when execute
        // throws.
        final String name = Thread.currentThread().getName();
        Thread.currentThread().setName(this.name);
        try {
            this.execute();
        }
        finally {
            Thread.currentThread().setName(name);
        }
    }
}
