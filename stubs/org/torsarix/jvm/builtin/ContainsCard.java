// Stand-in for the FL runtime's mark of a handler that belongs to a card (it cannot be had here).
package org.torsarix.jvm.builtin;

import org.torsarix.jvm.container.UpdatesDisplay;

public interface ContainsCard {
	UpdatesDisplay _card();
}
