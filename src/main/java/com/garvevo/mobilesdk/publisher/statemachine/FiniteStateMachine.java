package com.garvevo.mobilesdk.publisher.statemachine;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Finite state machine implementation. You provide the enums for state and eventType
 * and also the configuration when which eventType the state shall be changed to another one, and what
 * shall be done.
 * 
 *
 * @param <State> the state type
 * @param <Event> the event type
 */
public class FiniteStateMachine<State extends Enum<State>, Event extends Enum<Event>> {
	private String type;
	private State currentState;
	private final State processingState;
	@SuppressWarnings("unchecked")
	private Map<State, HashMap<Event, ActionChain<State, Event>>> eventActions = new HashMap<State, HashMap<Event, ActionChain<State, Event>>>();
	/**
	 * Optional; every notification is skipped while it is null.
	 */
	private FiniteStateMachineListener<State, Event> fsmListener;

	/**
	 * Creates a new FSM with a state. No state changed event will be fired for that.
	 * 
	 * @param initialState the state the FSM shall start in
	 * @param processingState the state the FSM is in while the actions of a rule are running
	 * @param type a string identifying this state machine.
	 */
	public FiniteStateMachine(State initialState, State processingState, String type) {
		this.type = type;
		currentState = initialState;
		this.processingState = processingState;
	}

	/**
	 * Set the callback to be called on events from this class
	 * 
	 * @param callback the callback
	 */
	public void setCallback(FiniteStateMachineListener<State, Event> callback) {
		this.fsmListener = callback;

	}

	/**
	 * Sets a new state. The trigger event will be null for that!
	 * 
	 * @param newState the new state
	 */
	public void setState(State newState) {
		// Only the private overload can enter the processing state, from processEvent().
		if (newState == processingState) {
			throw new IllegalArgumentException("The " + processingState.name() + " state is used as the processing state. You can not use it.");
		}
		setState(newState, null);
	}
	
	/**
	 * The listener is notified on every call, even when the old and new state are the same.
	 */
	private void setState(State newState, Event event) {
		State oldState = currentState;
		currentState = newState;
		if (fsmListener != null) {
			fsmListener.onStateChanged(oldState, currentState, event);
		}
	}

	/**
	 * @return the current state
	 */
	public State getCurrentState() {
		return currentState;
	}

	/**
	 * Adds a rule to the state machine. A rule always affects only one state. It listens to an event. If that event occurs, it
	 * runs a list of actions and at last sets the FinishState.
	 * 
	 * @param affectsState the state this rule is for. That rules code will only get called when the given event occurs in this state.
	 * @param listensToEventType the event this rules listens to. That rules code will only get called when the given event occurs while in state <affectsState>.
	 * @param finishedState the state the FSM will get changed to at the end of the rule
	 * @param actions the code that is run if the event occurs. It is executed async, each action only if the previous one returns SYNC. That means
	 * 	if an action returns ASYNC, it is responsible for calling {@link FiniteStateMachineAction.ActionCallback#notifyActionFinished()} if the last event for the current rule/eventType is received.
	 * 	Then the finishedState will be set. If an action returns BREAK the rule handling is stopped. You can then continue by calling processEvent() again.
	 */
	@SuppressWarnings("unchecked")
	public void addRule(final State affectsState, final Event listensToEventType, final State finishedState,
			FiniteStateMachineAction<State, Event> ... actions) {
		// Rejecting the processing state here guarantees that events received while a chain runs
		// never match a rule.
		if (affectsState == processingState || finishedState == processingState) {
			throw new IllegalArgumentException("The " + processingState.name() + " state is used as the processing state. You can not use it in rules.");
		}
		HashMap<Event, ActionChain<State, Event>> stateRules = eventActions.get(affectsState);
		if (stateRules == null) {
			stateRules = new HashMap<Event, ActionChain<State, Event>>();
			eventActions.put(affectsState, stateRules);
		}


		ActionChain<State, Event> chain = new ActionChain<State, Event>(actions) {
			protected void onChainFinished() {
				setState(finishedState, listensToEventType);
			}
			
			// The new state is reported with the rule's own trigger event; the follow-up event is
			// then handled in toState by re-entering processEvent.
			protected void onChainFinished(Event event, State toState) {
				setState(toState, listensToEventType);
				processEvent(event);
			}

		};
		// A second rule for the same state and event replaces the earlier chain.
		stateRules.put(listensToEventType, chain);
	}

	/**
	 * Handles an event. See {@link #addRule(Enum, Enum, Enum, FiniteStateMachineAction[])}. If there is no rule, the listener is notified.
	 * 
	 * @param event the event that occured
	 */
	@SuppressWarnings("unchecked")
	public void processEvent(final Event event) {
		// While a chain runs, the current state is the processing state, which never has rules, so
		// events arriving then are reported to onNoRuleForEvent and dropped.
		HashMap<Event, ActionChain<State, Event>> transitionRules = eventActions.get(currentState);
		ActionChain<State, Event> action;
		if (transitionRules == null || (action = transitionRules.get(event)) == null) {
			// No action should be triggered
			if (fsmListener != null) {
				String errorMessage = MessageFormat.format("No action defined for event {0} in state {1}. Ignoring event.", event, currentState);
				fsmListener.onNoRuleForEvent(currentState, event, errorMessage);
			}
			return;
		}
		
		// Set processing state as long as the listener is busy
		setState(processingState, event);
		// If every action is SYNC, the chain finishes before this returns and the finished state
		// is already set.
		action.triggerActions();
	}
}
