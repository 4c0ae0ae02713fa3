// Stand-in for the FL runtime's message asking a card to redraw (it cannot be had here): the
// context it is queued on carries it to the card.
package org.torsarix.jvm.builtin;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.container.UpdatesDisplay;

public class UpdateDisplay {
	public final UpdatesDisplay card;

	public UpdateDisplay(FLEvalContext cx, UpdatesDisplay card) {
		this.card = card;
	}
}
