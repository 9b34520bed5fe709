package qhs.codec;

import app.core.TableSizeUpdate;

public class PendingIntSlot implements TableSizeUpdate {

  private int counter = -1;

  @Override
  public int take() {
    try {
      return this.counter;
    } finally {
      this.counter = -1;
    }
  }

  @Override
  public void set(int value) {
    this.counter = value;
  }
}
