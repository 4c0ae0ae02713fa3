/*
 * Tests RallavanHandlerDouble with jMock. capture holds a mocked call so that a test can read its
 * arguments and later dispatch a single handler method into it, once only. respondToMethod instead
 * tells the handler during the mocked call itself.
 */
package test.support.intf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.jmock.Expectations;
import org.jmock.Mockery;
import org.junit.Test;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.lowlevel.RetrievedObject;
import org.rallavan.tdastore.lowlevel.TDARetrieveHandler;

public class RallavanHandlerDoubleTest {
	private final Mockery context = new Mockery();
	private final RallavanHandlerDouble dbl = new RallavanHandlerDouble(context);
	private final TDAStorage storage = context.mock(TDAStorage.class);
	private final List<String> told = new ArrayList<>();
	private final TDARetrieveHandler handler = new TDARetrieveHandler() {
		public void notfound() { told.add("notfound"); }
		public <T> void found(RetrievedObject<T> retrieved) { told.add("found"); }
		public void error(Throwable ex) { told.add("error " + ex.getMessage()); }
	};

	@Test
	public void aCapturedHandlerIsToldOnlyWhenDispatchedAndOnlyOnce() {
		context.checking(new Expectations() {{
			// Any handler matches; the call is captured under "get", where argument 1 is the key.
			oneOf(storage).retrieve(with(aNull(org.rallavan.tdastore.gls.UnitOfWork.class)), with("k"), with(any(TDARetrieveHandler.class))); will(dbl.capture("get"));
		}});
		storage.retrieve(null, "k", handler);
		assertEquals("k", dbl.getArg("get", 1));
		// Capturing alone tells the handler nothing.
		assertEquals(List.of(), told);
		dbl.dispatchMethod("get", "error", new RuntimeException("down"));
		assertEquals(List.of("error down"), told);
		try {
			// The first dispatch uses up the capture, so a second one fails with this
			// AssertionError message.
			dbl.dispatchMethod("get", "notfound");
			fail("dispatched twice");
		} catch (AssertionError e) {
			assertEquals("No action get has been captured", e.getMessage());
		}
		context.assertIsSatisfied();
	}

	@Test
	public void aRespondingExpectationTellsTheHandlerInsideTheCall() {
		context.checking(new Expectations() {{
			// Matches exactly these arguments, and tells handler notfound before retrieve returns.
			oneOf(storage).retrieve(null, "k", handler); will(dbl.respondToMethod("notfound"));
		}});
		storage.retrieve(null, "k", handler);
		assertEquals(List.of("notfound"), told);
		context.assertIsSatisfied();
	}
}
