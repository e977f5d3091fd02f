/*
 * Keeps a linear undo/redo list of commands, where last indexes the most recently applied one and
 * is -1 when none is applied. issueCommand drops any redoable commands after last, appends the new
 * one and executes it. Undo reverses the command at last and steps back, and redo steps forward
 * and re-executes. A shared instance is available through getInstance.
 */
package cgv.interaction;

import java.util.Vector;

/**
 * Represents the interaction history.
 * 
 */
public class History {
	final Vector<Command> commands;
	private int last;
	private static History history = null;

	public static History getInstance() {
		if (history == null)
			history = new History();
		return history;
	}

	public History() {
		commands = new Vector<Command>();
		last = -1;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		int i = 0;

		for (Command c : commands) {
			// Applied commands print plain, the latest in brackets and redoable ones in
			// parentheses; with three commands and last at 1 the output is "A [B] (C) ".
			if (i < last) {
				s.append(c.getClass().getName());
			} else if (i == last) {
				s.append('[');
				s.append(c.getClass().getName());
				s.append(']');
			} else {
				s.append('(');
				s.append(c.getClass().getName());
				s.append(')');
			}
			s.append(' ');
			i++;
		}
		return s.toString();
	}

	public void undo() {
		if (!canUndo())
			return;

		Command c = commands.get(last);
		last--;

		c.undo();
		System.out.println("Command undone: " + c);
		System.out.println(this);
	}

	public void redo() {
		if (!canRedo())
			return;

		last++;

		Command c = commands.get(last);

		c.execute();
		System.out.println("Command redone: " + c);
		System.out.println(this);
	}

	/**
	 * Rewinds to last equal to -1, and the commands stay available for redo.
	 */
	public void home() {
		while (canUndo()) {
			undo();
		}
	}

	private boolean canUndo() {
		return last >= 0;
	}

	private boolean canRedo() {
		return last < commands.size() - 1;
	}

	private void addCommand(Command c) {
		if (c == null)
			return;

		// With four commands and last at 1, entries 3 and 2 are removed, and the new command lands
		// at index 2.
		while (last < commands.size() - 1)
			commands.remove(commands.size() - 1);

		commands.add(c);
		last++;
	}

	public void issueCommand(Command c) {
		if (c == null)
			return;

		addCommand(c);

		c.execute();
	}
}
