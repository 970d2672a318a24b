/*
 * Contract for policy executors: applying actions, a finish step, per-event statistics, XML
 * parsing callbacks and a state dump. In the executors shown, doAction records an action and
 * finish applies it.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.intentaware.xml.XmlTag;

import java.io.PrintWriter;
import java.util.HashMap;

public interface IExecutor {

	public abstract boolean doAction(Action action);

	public abstract void finish();

	public abstract HashMap<String, Long> getStatistics();

	public abstract void addStatistics(String eventName);

	public abstract void onTagTakePosition(XmlTag tag);

	public abstract void onEndParsed();

	/**
	 * Prints the executor state.
	 *
	 * @param pw print writer
	 */
	public abstract void dump(PrintWriter pw);

}
