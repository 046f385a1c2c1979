package base;

/** Represents a user command */
abstract class Command {
	
	  /**
	   * Subclasses also override toString; executeCommand matches the typed word against it.
	   */
	  public abstract void printUsage();

	/** An argument is missing */
	public void onMissingArgument() {
		Streams.stdout.println("Missing argument");
		printUsage();
	}

	/** An argument does not match */
	public final void onUnexpectedArgument(String[] args) {
		Streams.stdout.println("Unexpected argument: " + args[0]);
		printUsage();
	}
}
