package kd.bos.logging;

/** Stand-in for the platform's log. */
public interface Log {

	void info(String message);
}
