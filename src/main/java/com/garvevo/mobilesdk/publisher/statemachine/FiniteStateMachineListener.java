package com.garvevo.mobilesdk.publisher.statemachine;

/**
 * Listener for FSM events
 * 
 * 
 * @param <State> the state
 * @param <Event> the event
 */
public interface FiniteStateMachineListener<State extends Enum<State>, Event extends Enum<Event>> {
	/**
	 * The state has changed.
	 * 
	 * @param oldState the old state
	 * @param newState the new state
	 * @param trigger the trigger of the state change. Will be null if the state is set manually.
	 */
	void onStateChanged(State oldState, State newState, Event trigger);
	/**
	 * There is no action defined for this event in the current state
	 * 
	 * @param currentState the state the machine is in
	 * @param event the event that was thrown
	 * @param message a more explicit message about why this cannot be handled
	 */
	void onNoRuleForEvent(State currentState, Event event, String message);
	
	/**
	 * If an exception is thrown within an action within this state machine, this method is notified.
	 * @param sourceState if not all states are final, this will be the state the state machine was on
	 * @param targetState the state the state machine wanted to have after the finished chain. Will be null if there is no goal state
	 * @param command  the command that was active
	 * @param t the thrown exception
	 */
	void onActionFailed(State sourceState, State targetState, Event command, Throwable t);
	
}
