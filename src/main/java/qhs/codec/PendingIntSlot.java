package qhs.codec;

import app.core.Counter;

public class PendingIntSlot implements Counter {

  private int counter = -1;

  @Override
  public int getCount() {
    try {
      return this.counter;
    } finally {
      this.counter = -1;
    }
  }

  @Override
  public void setCount(int value) {
    this.counter = value;
  }
}
