package com.garvevo.mobilesdk.publisher.statemachine;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Chain of actions tied to an event
 * 
 * @param <State> the states that can be set
 * @param <Event> the event types that can occur
 */
abstract class ActionChain<State extends Enum<State>, Event extends Enum<Event>> {
	private static final SDKLogger LOGGER = SDKLogger.getInstance(ActionChain.class);
	private LinkedList<FiniteStateMachineAction<State, Event>> actions = new LinkedList<FiniteStateMachineAction<State, Event>>();
	private Iterator<FiniteStateMachineAction<State, Event>> actionIterator;

	/**
	 * Creates a new action chain with the action specified. They are executed in the order specified.
	 * 
	 * @param actions the actions
	 */
	ActionChain(FiniteStateMachineAction<State, Event>[] actions) {
		// A null array gives an empty chain, which goes straight to onChainFinished() and so to
		// the rule's finished state when triggered.
		if (actions == null) {
			return;
		}
		for (FiniteStateMachineAction<State, Event> action : actions) {
			this.actions.add(action);
		}
	}
	
	private FiniteStateMachineAction.ActionCallback<State, Event> callback = new FiniteStateMachineAction.ActionCallback<State, Event>() {
		public void notifyActionFinishedWithNewEvent(Event newEvent, State viaState) {
			onChainFinished(newEvent, viaState);
		}

		public void notifyActionFinished() {
				nextAction();
		}
	};

	/**
	 * Triggers all actions.
	 */
	final void triggerActions() {
		// A fresh iterator per trigger, so a chain reused by the same rule starts again from its
		// first action.
		actionIterator = actions.iterator();
		nextAction();
	}
	
	final void nextAction() {
		if (actionIterator.hasNext()) {
			FiniteStateMachineAction<State, Event> action = actionIterator.next();
			FiniteStateMachineAction.ActionType at = action.doAction(callback);
			// Only SYNC continues the loop here; after ASYNC or BREAK the chain moves on only when
			// the action calls the callback.
			if (at == FiniteStateMachineAction.ActionType.SYNC) {
				nextAction();
			}
		} else {
			onChainFinished();
		}
	}
	
	/**
	 * Called if the chain reached its end successfully.
	 */
	protected abstract void onChainFinished();

	/**
	 * Called if the chain was broken due to an event received.
	 * 
	 * @param event the event
	 * @param toState the state to switch to before the event is processed
	 */
	protected abstract void onChainFinished(Event event, State toState);
}
