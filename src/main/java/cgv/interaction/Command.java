package cgv.interaction;

/**
 * A command to be executed, undone and redone.
 * 
 */
public abstract class Command {
    /**
     * Execute the command.
     */
    public abstract void execute();

    /**
     * Undo the command.
     */
    public abstract void undo();

    /**
     * Asks whether this command can be undone.
     * 
     * @return true, if the command can be undone, false otherwise.
     */
    public abstract boolean undoable();
}
