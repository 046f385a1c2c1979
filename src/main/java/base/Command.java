package base;

/** Represents a user command */
abstract class Command {
	
	  public abstract void execute();

	/** An argument is missing */
	public void onMissingArgument() {
		Streams.stdout.println("Missing argument");
		execute();
	}

	/** An argument does not match */
	public final void onUnexpectedArgument(String[] args) {
		Streams.stdout.println("Unexpected argument: " + args[0]);
		execute();
	}
}
