/*
 * Holds one pending int; take returns it once and resets the slot to -1, which also marks empty.
 */
package qhs.codec;

import app.core.TableSizeUpdate;

public class PendingIntSlot implements TableSizeUpdate {

  private int value = -1;

  @Override
  public int take() {
    try {
      return this.value;
    } finally {
      this.value = -1;
    }
  }

  @Override
  public void set(int value) {
    this.value = value;
  }
}
