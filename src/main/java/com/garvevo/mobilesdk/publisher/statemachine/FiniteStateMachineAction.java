package com.garvevo.mobilesdk.publisher.statemachine;

/**
 * An action used by {@link FiniteStateMachine}
 * 
 * 
 * @param <State> the state
 * @param <Event> the event
 */
public abstract class FiniteStateMachineAction<State extends Enum<State>, Event extends Enum<Event>> {
	/**
	 * When implementing the doAction() method, you must specify if the action was handled completely before doAction()
	 * returns, or if it runs asynchronously and you have to call back later. This value is returned on doAction().
	 */
	public enum ActionType {
		/**
		 * Synchronous action
		 */
		SYNC,
		/**
		 * Asynchronous action. You have to call {@link FiniteStateMachineAction.ActionCallback#notifyActionFinished()} or
		 * {@link FiniteStateMachineAction.ActionCallback#notifyActionFinishedWithNewEvent(Enum, Enum)} later, depending on the follow-up of
		 * the action.
		 */
		ASYNC,
		/**
		 * Use this return value if you wat to stop the current chain. Can be used when triggering an event afterwards without finishng the
		 * current chain
		 */
		BREAK
	}

	/**
	 * One callback instance is shared by every action of a chain. Each notifyActionFinished() runs
	 * the next action, so calling it more than once per ASYNC action runs later actions early or
	 * finishes the chain twice. notifyActionFinishedWithNewEvent() abandons the remaining actions,
	 * switches to toState, then processes event in that state.
	 */
	public interface ActionCallback<State extends Enum<State>, Event extends Enum<Event>> {
		/**
		 * Call this to end the chain, switch to the given state and process the given event.
		 * 
		 * @param event the event to trigger
		 * @param toState the state to switch to before the event is processed
		 */		
		void notifyActionFinishedWithNewEvent(Event event, State toState);
		
		/**
		 * Call this when an asynchronous action is finished so the chain continues with the next action.
		 */
		void notifyActionFinished();
	}
	
	/**
	 * Executes the action of that event.
	 * <br>If that returns {@link ActionType#SYNC}, the next action is started as soon as doAction returns.
	 * <br>If that returns {@link ActionType#ASYNC}, that will be a async action. You must call the callback <b>exactly once</b>
	 * when the action is finished.
	 * 
	 * @param callback can be called by the async action when the action finished.
	 */
	protected abstract ActionType doAction(final ActionCallback<State, Event> callback);
}
