package com.zaldalio.libs;

import android.util.Log;

final class ReaderStateMonitor
  implements Runnable
{
  private final Thread notifyThread;
  final ReaderSession owner;
  private final SCard.SCARD_READERSTATE[] readerStates;
  private final long timeout;
  private final int readerCount;

  ReaderStateMonitor(ReaderSession owner, long timeout, int readerCount, SCard.SCARD_READERSTATE[] readerStates, Thread notifyThread)
  {
    this.owner = owner;
    this.timeout = timeout;
    this.readerCount = readerCount;
    this.readerStates = readerStates;
    this.notifyThread = notifyThread;
  }

  /**
   * Polls each reader whose state is unknown and fills its eventState, then notifies notifyThread
   * once a change is seen or the timeout has run out.
   */
  public final void run()
  {
    int elapsed = 0;
    while (true) {
      long timeout = this.timeout;
      int interval;

      if (timeout == -1L)
      {
        // no timeout: the elapsed time never reaches the interval, so polling goes on
        elapsed = -2;
        interval = 101;
      } else {
        interval = (int) timeout;
      }

      int index = 0;
      boolean anyChanged = false;
      while (true) {
        process:
        {
          if (index < readerCount) {
            // Readers with bit 0x1 set in currentState are skipped and get no eventState.
            if ((0x1 & readerStates[index].currentState) != 0) {
              index++;
              continue;
            }
            int needsPowerUp;

				if (readerStates[index].flags[0] == 1) {
					CardReaderHelper.initReader(ReaderSession.session, ReaderSession.command);
					if (-1L == ReaderSession.command.status) {
						this.owner.changed = true;
						readerStates[index].eventState = 10;
						break process;
					}
					needsPowerUp = 1;
				} else {
					needsPowerUp = 0;
				}

				long slotStatus = ReaderSession.getSlotStatus(ReaderSession.session);
				int state = 544;
				// A card state of 1 or less (no card) gives state 528 and no power-up.
				if (ReaderSession.session.tables.cardState <= 1L) {
					state = 528;
				} else {
					int newState;
					if (3 == ReaderSession.mode) {
						newState = 8;
					} else {
						newState = ReaderSession.toEventState((int) ReaderSession.session.tables.cardState, slotStatus);
					}

					// Card state 6 is what setProtocol leaves on success, so a card already set up is
					// not powered again.
					if (6L != ReaderSession.session.tables.cardState && 3 != ReaderSession.mode) {
						ReaderSession.session.request = 2L;

						if (0L != CardReaderHelper.powerOn(ReaderSession.session, ReaderSession.command)) {
							newState = 32;
						} else {
							ReaderSession.session.request = 3L;
							long protocolStatus = CardReaderHelper.setProtocol(ReaderSession.session, ReaderSession.command);
							int protocolState = ReaderSession.toEventState((int) ReaderSession.session.tables.cardState, protocolStatus);
							newState = 0L != protocolStatus ? 544 : protocolState;

							ReaderSession.atrLength = ReaderSession.session.block.cache.total;
							if (0 != ReaderSession.atrLength) {
								ReaderSession.atr = new byte[ReaderSession.atrLength];
							}

							System.arraycopy(ReaderSession.session.block.cache.data, 0, ReaderSession.atr, 0, ReaderSession.atrLength);
						}

						needsPowerUp = 1;
					}

					if (ReaderSession.atrLength != 0) {
						readerStates[index].atr = new byte[ReaderSession.atrLength];
						System.arraycopy(ReaderSession.atr, 0, readerStates[index].atr, 0, ReaderSession.atrLength);
						readerStates[index].atrLength = ReaderSession.atrLength;
					}

					if (needsPowerUp != 0) {
						// Mode 0 makes powerOn clear the ATR length and the active protocols.
						ReaderSession.session.request = 0L;
						if (0L != CardReaderHelper.powerOn(ReaderSession.session, ReaderSession.command)) {
							this.owner.changed = true;
						} else {
							state = newState;
						}
					} else {
						state = newState;
					}
				}

				int events = readerStates[index].currentState;
				Log.i("SCard Library", "----- " + "RM_ProcessCurrentState" + " -----");

				// A currentState of 4095 or more counts as 0, which is always reported as changed.
				if (events >= 4095) {
					events = 0;
				}
				// If the caller knew bit 0x10, a change means state lost 0x10; otherwise, if it
				// knew 0x20, state lost 0x20; otherwise any of bits 0x4 or 0x8 counts as a change.
				this.owner.changed = events == 0 || ((events & 0x10) != 0 ? (state & 0x10) == 0
						: (events & 0x20) != 0 ? (state & 0x20) == 0 : (events & 0xc) != 0);
				if (!this.owner.changed) {
					readerStates[index].eventState = state;
				} else {
					// Bit 2 marks the reported state as changed.
					readerStates[index].eventState = state | 2;
				}
				anyChanged |= this.owner.changed;
				index++;
				continue;
			}
			this.owner.changed = anyChanged;
		}

		if (!this.owner.changed) {
			try {
				// Sleeps in slices of at most 100 ms.
				if (interval > 100) {
					Thread.sleep(100L);
					elapsed += 100;
				} else {
					Thread.sleep(interval);
					elapsed += interval;
				}
			} catch (InterruptedException exception) {
				exception.printStackTrace();
				// an interrupt ends the wait
				elapsed = interval;
			}
			if (elapsed < interval) {
				break;
			}
		}
		// notify needs the monitor of notifyThread held, or it throws
		// IllegalMonitorStateException.
		synchronized (this.notifyThread)
		{
			this.notifyThread.notify();
		}
		return;
      }
    }
  }
}
