/*
 * Lets tests control when callbacks fire for jMock expectations whose last parameter is a handler
 * object. A capture action queues each matching invocation under a string id. Later dispatch calls
 * pop the oldest queued invocation and reflectively call a method on its handler, or on another
 * parameter. A respond action instead calls the handler at once, inside the mocked call. The map
 * of ids is shared by the capture actions, the dispatch methods and the argument matcher, so
 * capture(id) must be wired into an expectation before that id is dispatched.
 */
package test.support.intf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;
import org.jmock.Mockery;
import org.jmock.api.Action;
import org.jmock.api.Invocation;
import org.junit.Assert;
import org.pelmeren.reflection.Reflection;

public class RallavanHandlerDouble {
	/**
	 * Keeps invocations in arrival order and returns null to the mocked caller, so the handler
	 * runs only when the test dispatches.
	 */
	public class CaptureAction implements Action {
		private List<Invocation> invocations = new ArrayList<Invocation>();
		
		public void describeTo(Description description) {
			description.appendText("A capture action ... so what?");
		}

		public Object invoke(Invocation invocation) throws Throwable {
			invocations.add(invocation);
			return null;
		}

		/**
		 * Consumes the oldest invocation and calls handle on its last parameter. When the queue
		 * empties, the id leaves the outer map, so a further dispatch fails the not-null check and
		 * capture may register that id again.
		 */
		public void dispatch(String id, Object[] args) {
			Assert.assertFalse("There were no remaining actions associated with " + id, invocations.isEmpty());
			Invocation inv = invocations.remove(0);
			Object handler = inv.getParameter(inv.getParameterCount()-1);
			Reflection.call(handler, "handle", args);
			if (invocations.isEmpty())
				actions.remove(id);
		}

		public void dispatchMethod(String id, String method, Object[] args) {
			Assert.assertFalse("There were no remaining actions associated with " + id, invocations.isEmpty());
			Invocation inv = invocations.remove(0);
			Object handler = inv.getParameter(inv.getParameterCount()-1);
			Reflection.call(handler, method, args);
			if (invocations.isEmpty())
				actions.remove(id);
		}

		/**
		 * Unlike the other dispatches, this never removes the invocation, so repeated calls reach
		 * the same one and the id stays registered.
		 */
		public void dispatchArgMethod(String id, int arg, String method, Object[] args) {
			Assert.assertFalse("There were no remaining actions associated with " + id, invocations.isEmpty());
			Object handler = getArgument(arg);
			Reflection.call(handler, method, args);
		}

		/**
		 * Peeks at the oldest pending invocation without consuming it. With an empty queue, get(0)
		 * throws before the bounds assertions run.
		 */
		public Object getArgument(int i) {
			Invocation inv = invocations.get(0);
			Assert.assertTrue(i >= 0);
			Assert.assertTrue(i < inv.getParameterCount());
			return inv.getParameter(i);
		}
	}
	
	public class RespondAction implements Action {
		private final String method;
		private final Object[] args;

		public RespondAction(String method, Object[] args) {
			this.method = method;
			this.args = args;
		}

		public void describeTo(Description description) {
			description.appendText("will respond by calling ");
			description.appendValue(method);
			description.appendText("with arguments");
			for (Object o : args) {
				description.appendText(" ");
				description.appendValue(o);
			}
		}

		/**
		 * Runs synchronously inside the mocked call, treating the last parameter as the handler.
		 */
		public Object invoke(Invocation inv) throws Throwable {
			Object handler = inv.getParameter(inv.getParameterCount()-1);
			Reflection.call(handler, method, args);
			return null;
		}
	}

	/**
	 * Maps each id to its capture action, and loses an entry once its invocations are all
	 * dispatched.
	 */
	private Map<String, CaptureAction> actions = new HashMap<String, CaptureAction>();
	
	public RallavanHandlerDouble(Mockery context) {}
	
	public org.jmock.api.Action capture(String id) {
		CaptureAction ret = new CaptureAction();
		// Registering the same id twice while it still has pending invocations fails the test.
		Assert.assertFalse("cannot specify the action " + id + " multiple times", actions.containsKey(id));
		actions.put(id, ret);
		return ret;
	}

	public void dispatch(String id, Object... args) {
		CaptureAction a = actions.get(id);
		Assert.assertNotNull("No action " + id + " has been captured", a);
		a.dispatch(id, args);
	}

	public void dispatchMethod(String id, String method, Object... args) {
		CaptureAction a = actions.get(id);
		Assert.assertNotNull("No action " + id + " has been captured", a);
		a.dispatchMethod(id, method, args);
	}

	public void dispatchArgMethod(String id, int arg, String method, Object... args) {
		CaptureAction a = actions.get(id);
		Assert.assertNotNull("No action " + id + " has been captured", a);
		a.dispatchArgMethod(id, arg, method, args);
	}

	public Object getArg(String id, int i) {
		CaptureAction a = actions.get(id);
		Assert.assertNotNull("No action " + id + " has been captured", a);
		return a.getArgument(i);
	}
	
	public Action respondWith(Object... args) {
		return new RespondAction("handle", args);
	}

	public org.jmock.api.Action respondToMethod(String method, Object... args) {
		return new RespondAction(method, args);
	}

	/**
	 * Matches an argument of the id's oldest pending invocation, so its result changes as
	 * dispatches consume the queue.
	 */
	public Matcher<Object> argMatcher(final String id, final int arg) {
		return new TypeSafeMatcher<Object>() {
			public void describeTo(Description description) {
				if (hasIt())
					description.appendText("previously delivered ");
				else
					description.appendText("not yet delivered ");
				description.appendValue(id);
				description.appendText(":");
				description.appendValue(arg);
				if (hasIt()) {
					description.appendText(": ");
					description.appendValue(getArg(id, arg));
				}
			}

			protected boolean matchesSafely(Object item) {
				if (!hasIt())
					return false;
				else
					return getArg(id, arg).equals(item);
			}

			// Returns false both for an id never captured and for one whose queue was drained and
			// removed.
			private boolean hasIt() {
				if (!actions.containsKey(id))
					return false;
				CaptureAction a = actions.get(id);
				if (a.invocations.isEmpty())
					return false;
				return true;
			}
		};
	}
}
