/*
 * Runs a repeating background pass that sends the pending requests of a persisted offline queue
 * and records each outcome. Creating the processor computes a first delay and schedules a one-shot
 * timer task, and the end of every pass computes the next delay and schedules the next task. Each
 * pass sends recovery voids first, then other requests, then device events, and it holds a
 * per-user-reference lock around each entry. A response with status Empty ends the pass, and a
 * server communication error among its errors adds to a failure count that multiplies the next
 * delay. stop() cancels the timer, and its flag ends a running pass and prevents rescheduling.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ExtendedProperty;
import com.tellalix.RequestType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import timber.log.Timber;

class OfflineQueueProcessor
{
	/**
	 * Static, so every instance waits and notifies on one monitor, while each instance keeps its
	 * own set of locked references.
	 */
	private static Object lockMonitor = new Object();
	
	/**
	 * Delay in milliseconds before the next scheduled pass, as last computed by recalculateDelay.
	 */
	private long queueDelay;
	private long baseDelay;
	private long maxDelay;
	private long jitter;
	private Random random = new Random();
	
	/**
	 * References held by acquireLock and not yet released; the case-insensitive order makes "ABC"
	 * and "abc" the same lock.
	 */
	private final Set<String> lockedUserRefs = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	
	private Timer timer = new Timer();
	private boolean stopped = false;
	/**
	 * Incremented once for each Empty response that lists ServerCommunicationError, and reset to
	 * zero by any approval or decline.
	 */
	private int consecutiveServerFailures = 0;
	
	OfflineQueueProcessor(int baseDelayS, int maxDelayS, int jitterS)
	{
		// The 1000L literal makes the multiplication run in long, so large second counts do not
		// overflow int.
		baseDelay = queueDelay = baseDelayS * 1000L;
		maxDelay = maxDelayS * 1000L;
		jitter = jitterS * 1000L;
		
		// Also schedules the first pass, so a new instance starts running without a separate start
		// call.
		recalculateDelay();
	}
	
	void stop()
	{
		// Cancelling drops any scheduled pass, and the flag makes a pass already running exit its
		// loop after the current entry and skip rescheduling.
		timer.cancel();
		stopped = true;
	}
	
	private void scheduleNextRun()
	{
		Timber.i("Schedule processing queue: " + queueDelay);
		// A one-shot task rather than a fixed-rate schedule, so the next pass is queued only after
		// this one finishes and passes never overlap on this timer.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try{
					processOfflineQueue();
				} catch(Exception e){
					Timber.wtf(e);
					// An exception escaping a TimerTask would end the Timer's thread and drop its
					// pending tasks, so it is not rethrown.
				}
			}
		}, queueDelay);
	}
	
	
	
	private void processOfflineQueue()
	{
		// A task already taken off the timer queue can still run after stop(), so the flag is
		// checked first.
		if(this.stopped)
		{
			return;
		}
		
		Timber.i("Offline processing started");
		
		try
		{
			List<OfflineQueueEntry> requestEntries = null;
			
			OfflineDatabase database = OfflineDatabase.getInstance();
			
			try {
				requestEntries = database.getQueueEntries(OfflineQueueEntry.OfflineRequestState.Pending);			
			} catch (ChipDnaMobileException e) {
				Timber.w(e, "Failed to retrieve offline queue");
				// Returning here still runs the finally block, so a failed read only delays the
				// queue until the next pass.
				return;
			}
			
			if(!requestEntries.isEmpty())
			{
				List<OfflineQueueEntry> voidEntries = new ArrayList<OfflineQueueEntry>();
				List<OfflineQueueEntry> otherEntries = new ArrayList<OfflineQueueEntry>();
				List<OfflineQueueEntry> deviceEvents = new ArrayList<OfflineQueueEntry>();
				
				// Recovery voids and device events get their own lists; every other request type
				// goes into otherEntries.
				for(OfflineQueueEntry entry : requestEntries)
				{
					if(entry.getRequestType() == OfflineRequest.OfflineRequestType.RecoveryVoid)
					{
						voidEntries.add(entry);
					}
					else if(entry.getRequestType() == OfflineRequest.OfflineRequestType.DeviceEvent)
					{
						deviceEvents.add(entry);
					}
					else
					{
						otherEntries.add(entry);
					}
				}
				
				Timber.i("Processing requests: k=%d:t=%d:d=%d", voidEntries.size(), otherEntries.size(), deviceEvents.size());
				
				// Each group is ordered by OfflineQueueEntry's natural ordering, and the groups
				// are then concatenated so that group order outranks that ordering.
				Collections.sort(voidEntries);
				Collections.sort(otherEntries);
				Collections.sort(deviceEvents);
				
				List<OfflineQueueEntry> processingList = new ArrayList<OfflineQueueEntry>();
				processingList.addAll(voidEntries);
				processingList.addAll(otherEntries);
				processingList.addAll(deviceEvents);
				
				try 
				{
					processEntries(processingList);
				} 
				catch (ChipDnaMobileException e) 
				{
					// An exception escaping processEntries ends the pass early; the remaining
					// entries stay pending for a later pass.
					Timber.w(e);
				}
			}
			else
			{
				Timber.i("No requests pending");
			}
			
			Timber.i("Processing complete");
		}
		finally
		{
			// Runs after normal completion, an early return or an exception, so the queue keeps
			// being rescheduled until stop() is called.
			if(!this.stopped)
			{
				this.recalculateDelay();
			}
		}
	}
	
	private void processEntries(List<OfflineQueueEntry> toProcess) throws ChipDnaMobileException
	{
		OfflineDatabase database = OfflineDatabase.getInstance();
		// Only an Empty response clears this flag, which ends the pass while later entries stay
		// pending.
		boolean proceed = true;
		RequestHandler requestHandler = new RequestHandler();
		
		while(!stopped && proceed && !toProcess.isEmpty())
		{
			// Removing the head consumes the list, so the loop ends once every entry has been
			// handled or skipped.
			OfflineQueueEntry queueEntry = toProcess.remove(0);
			String userRef = queueEntry.getUserReference();
			
			try
			{
				Timber.i("Pre-Acquire lock for [" + userRef + "]");
				// Blocks while another holder has this reference; the finally block releases it on
				// every path out of the body, including continue.
				acquireLock(userRef);
				Timber.i("Post-Acquire lock for [" + userRef + "]");
				
				if(queueEntry.getRequestType() != OfflineRequest.OfflineRequestType.DeviceEvent && 
						queueEntry.getRequestType() != OfflineRequest.OfflineRequestType.RecoveryVoid) 	
				{
					
					// A register entry that has no queue entry means this request was withdrawn
					// while the loop waited for the lock; a missing register entry does not stop
					// processing.
					TransactionRegisterEntry entry = database.getTransactionEntry(queueEntry.getUserReference());
					
					if(entry != null && entry.getQueueEntry() == null)
					{
						Timber.i("Offline request removed while waiting [user ref = %s]", queueEntry.getUserReference());
						continue;
					}
				}
				
				// With no data nothing can be sent: voids and device events are simply deleted,
				// while other requests are kept as Failed with ServerRequestError so they can be
				// reported.
				if(queueEntry.getRequestData() == null || queueEntry.getRequestData().length() == 0)
				{	
					if(queueEntry.getRequestType() == OfflineRequest.OfflineRequestType.RecoveryVoid || 
							queueEntry.getRequestType() == OfflineRequest.OfflineRequestType.DeviceEvent )
					{
						database.deleteQueueEntry(queueEntry);
						Timber.i("Removed empty request [type = %s] [user ref = %s]:: ", 
								String.valueOf(queueEntry.getRequestType()), queueEntry.getUserReference());
					}
					else
					{
						try
						{
							List<String> errorCodes = queueEntry.getErrors();
							
							if(errorCodes == null)
							{
								errorCodes = new ArrayList<String>();
							}
							
							errorCodes.add(TransactionErrorCode.ServerRequestError.getErrorString());
							queueEntry.setErrors(errorCodes);
							queueEntry.setState(OfflineQueueEntry.OfflineRequestState.Failed);
						
							database.updateQueueEntry(queueEntry);
						
							Timber.i("Empty request marked as 'Failed' [type = %s] [user ref = %s]:: ", 
								String.valueOf(queueEntry.getRequestType()), queueEntry.getUserReference());
						}
						catch(Exception e)
						{
							Timber.w(e, "Error while marking request as 'Failed' [user ref = %s]:: ", 
									queueEntry.getUserReference());
						}
					}
					continue;
				}
				
				// Expired transaction requests are kept as Failed with OfflineRequestTooOld, while
				// expired voids and device events are deleted outright.
				if(OfflineUtils.isExpired(queueEntry))
				{
					Timber.i("Request expired: %s - %s", queueEntry.getUserReference(), queueEntry.getRequestDate());
					if(queueEntry.getRequestType() != OfflineRequest.OfflineRequestType.RecoveryVoid && queueEntry.getRequestType() != OfflineRequest.OfflineRequestType.DeviceEvent)
					{
						try
						{
							List<String> errorCodes = queueEntry.getErrors();
							
							if(errorCodes == null)
							{
								errorCodes = new ArrayList<String>();
							}
							
							errorCodes.add(TransactionErrorCode.OfflineRequestTooOld.getErrorString());
							queueEntry.setErrors(errorCodes);
							queueEntry.setState(OfflineQueueEntry.OfflineRequestState.Failed);
						
							database.updateQueueEntry(queueEntry);
						}
						catch(Exception e)
						{
							Timber.w(e, String.format("Error while marking request as 'Expired' [user ref = %s] [type = %s]", 
									queueEntry.getUserReference(), 
									String.valueOf(queueEntry.getRequestType())), 
							e);
						}
					}
					else
					{
						try
						{
							database.deleteQueueEntry(queueEntry);
						}
						catch(Exception e)
						{
							Timber.w(e, String.format("Error while deleting 'Expired' item [type = %s]", String.valueOf(queueEntry.getRequestType())), e);
						}
					}
					continue;
				}
				
				// The entry stays Pending and untouched, so a later pass retries it once
				// OfflineUtils.isReadyForRetry accepts it.
				if(!OfflineUtils.isReadyForRetry(queueEntry))
				{
					Timber.i("Request tried recently: %s - %s", queueEntry.getUserReference(), queueEntry.getLastAttemptDate());
					continue;
				}
				
				RequestResponse response = null;
				
				if(queueEntry.getRequestType() != OfflineRequest.OfflineRequestType.DeviceEvent)
				{
					response = requestHandler.sendRequest(queueEntry);
				}
				else
				{
					response = requestHandler.sendDeviceEvent(queueEntry);
				}
				
				switch(response.getStatus())
				{
					case Approved:
					case PartialApproval:
						
						Timber.i("Request approved: %s", queueEntry.getUserReference());
						// A server that answers with an approval breaks the failure streak, so the
						// next delay drops back to the base delay.
						this.consecutiveServerFailures = 0;
						proceed = true;
						
						try
						{
							database.deleteQueueEntry(queueEntry);
						}
						catch(ChipDnaMobileException e)
						{
							Timber.w(e, String.format("Error removing processed offline request [user ref = %s] [type = %s]", queueEntry.getUserReference(), String.valueOf(queueEntry.getRequestType())), e);
							
							// When the delete fails, marking the entry Failed keeps it out of the
							// Pending query, so an approved request is not sent again.
							queueEntry.addError(ChipDnaMobileErrorCode.FailedToWrite.getErrorString());
							queueEntry.setState(OfflineQueueEntry.OfflineRequestState.Failed);
							
							try
							{
								database.updateQueueEntry(queueEntry);
							}
							catch(ChipDnaMobileException ex)
							{
								Timber.w(ex, String.format("Error marking offline request as 'Failed' [user ref = %s] [type = %s]", queueEntry.getUserReference(), String.valueOf(queueEntry.getRequestType())), ex);
							}
						}
						
						/*
						 * Move the response details onto the transaction register entry.
						 */
						if(queueEntry.getRequestType() != OfflineRequest.OfflineRequestType.DeviceEvent && queueEntry.getRequestType() != OfflineRequest.OfflineRequestType.RecoveryVoid)
						{
							// Copies the approval onto the register entry and detaches the queue
							// entry; Offline, DeferredAuth and VoiceReferral receive the
							// reference, auth code, scheme, card hash and masked PAN, while
							// DeferredAuth, Refund and Offline receive the authorized-until date
							// and any gw-customer-vault-id value.
							TransactionRegisterEntry entry = database.getTransactionEntry(queueEntry.getUserReference());
							
							if(entry != null)
							{
								entry.setQueueEntry(null);	
								
								if((queueEntry.getRequestType() == OfflineRequest.OfflineRequestType.Offline || 
										queueEntry.getRequestType() == OfflineRequest.OfflineRequestType.DeferredAuth || 
										queueEntry.getRequestType() == OfflineRequest.OfflineRequestType.VoiceReferral) && 
										entry.getTransactionDetails() != null)
								{	
									entry.getTransactionDetails().setReference(response.getReference());
									entry.getTransactionDetails().setAuthCode(response.getAuthCode());
									entry.getTransactionDetails().setCardScheme(response.getCardScheme());								
									entry.getTransactionDetails().setCardHashes(Arrays.asList(new CardHash(response.getCardHash(), CardHash.Scope.Platform, CardHash.Source.Platform)));
									entry.getTransactionDetails().setMaskedPan(response.getMaskedPan());
								}
								
								if((queueEntry.getRequestType() == OfflineRequest.OfflineRequestType.DeferredAuth || 
										queueEntry.getRequestType() == OfflineRequest.OfflineRequestType.Refund||
										queueEntry.getRequestType() == OfflineRequest.OfflineRequestType.Offline) && 
										entry.getTransactionDetails() != null)
								{
									entry.getTransactionDetails().setAuthorizedUntilDate(response.getAuthorizedUntilDate());
									
									if(response.getExtendedProperties() != null && !response.getExtendedProperties().isEmpty())
									{
										for (ExtendedProperty property : response.getExtendedProperties())
										{
											if(property.getName().equals("gw-customer-vault-id"))
											{
												entry.getTransactionDetails().setCustomerVaultId(property.getValue());
											}
										}
									}
								}
								
								// A close-required transaction gets a Conf request built from this
								// response as its new queue entry; without that it is marked
								// RequestProcessed with the current time.
								if(entry.isCloseRequired())
								{
									Timber.i("Adding close transaction request");
									OfflineQueueEntry confRequest = this.buildConfRequest(entry, queueEntry, response);
									entry.setQueueEntry(confRequest);
									// The flag stays set when the Conf request could not be built.
									if(confRequest != null)
										entry.setCloseRequired(false);									
								}
								else
								{
									entry.setCompletionState(TransactionRegisterEntry.CompletionState.RequestProcessed);
									entry.setCompletionDate(OfflineUtils.formatDate(new Date()));
								}
								
								database.updateTransactionEntry(entry);
							}
						}
						break;						
					case Empty:
						
						// Stop processing the queue until the next run
						Timber.i("Request failed to go online: %s", queueEntry.getUserReference());
						// Entries after this one are not tried this pass, because a failed attempt
						// to go online would likely fail for them as well.
						proceed = false;	
						
						for(AbstractChipDnaMobileErrorCode errorCode : response.getErrors())
						{
							// The break counts at most one failure per response, even if the error
							// appears more than once.
							if(errorCode == TransactionErrorCode.ServerCommunicationError)
							{
								consecutiveServerFailures++;
								break;
							}
						}
						
						break;
					case Declined:
					case VoiceReferralRequired:
						
						Timber.i("Request declined: %s", queueEntry.getUserReference());
						this.consecutiveServerFailures = 0;
						proceed = true;
						
						// Only Conf entries or voids that OfflineUtils allows to be removed are
						// deleted; any other declined entry keeps its state and has its errors
						// replaced.
						if((queueEntry.getRequestType() == OfflineRequest.OfflineRequestType.Conf && OfflineUtils.canRemoveDeclinedConf(response))
								|| (queueEntry.getRequestType() == OfflineRequest.OfflineRequestType.RecoveryVoid || queueEntry.getRequestType() == OfflineRequest.OfflineRequestType.Void) 
									&& OfflineUtils.canRemoveDeclinedVoid(response))
						{
							database.deleteQueueEntry(queueEntry);
						}
						else
						{
							List<String> errorCodes = new ArrayList<String>();
							
							for(AbstractChipDnaMobileErrorCode errorCode : response.getErrors())
							{
								errorCodes.add(errorCode.getErrorString());
							}
							
							queueEntry.setErrors(errorCodes);
							
							// The request date is reset to now along with the new error list.
							queueEntry.setRequestDate(OfflineUtils.formatDate(new Date()));
							
							database.updateQueueEntry(queueEntry);
						}
						break;					
				}
			}
			catch(ChipDnaMobileException e)
			{
				// Only this entry is abandoned; the lock is still released and the loop moves on
				// to the next one.
				Timber.w(e, "Error processing offline request.");
			}
			finally
			{
				Timber.i("Pre-Release lock for [" + userRef + "]");
				releaseLock(userRef);
				Timber.i("Post-Release lock for [" + userRef + "]");
			}
		}
	}
	
	// Blocks while the same user reference is already locked, then locks it
	public void acquireLock(String userRef)
	{
		synchronized(lockMonitor)
		{
			// add returns false when the set already holds an equal reference, so the loop waits
			// until releaseLock removes it; a null reference locks nothing and returns at once. An
			// interrupt is logged and waiting resumes, so it never exits without the lock.
			while(userRef != null && !this.lockedUserRefs.add(userRef))
			{
				try 
				{
					lockMonitor.wait();
				} 
				catch (InterruptedException e) 
				{
					Timber.w(e, "User reference lock interrupted");
				}
			}
		}
	}
	
	public void releaseLock(String userRef)
	{
		synchronized(lockMonitor)
		{
			// Only a held reference, compared without case, is released. notifyAll wakes
			// every waiter, because waiters may be waiting on different references.
			if(userRef != null && this.lockedUserRefs.remove(userRef))
			{
				lockMonitor.notifyAll();
			}
		}
	}
	
	/**
	 * Builds a pending Conf entry for the same terminal and user reference, dated by the
	 * transaction date, whose data is the original request with its amount, request type and
	 * reference rewritten. It returns null when a rewrite throws TransactionException or leaves
	 * empty data.
	 */
	OfflineQueueEntry buildConfRequest(TransactionRegisterEntry transaction, OfflineQueueEntry entry, RequestResponse response)
	{
		OfflineQueueEntry request = new OfflineQueueEntry();
		request.setCreatedDate(OfflineUtils.formatDate(new Date()));
		request.setState(OfflineQueueEntry.OfflineRequestState.Pending);
		request.setRequestType(OfflineRequest.OfflineRequestType.Conf);
		request.setTerminalId(entry.getTerminalId());
		request.setTerminalKey(entry.getTerminalKey());
		request.setUserReference(entry.getUserReference());		
		request.setRequestDate(transaction.getTransactionDate());
		
		String originalData = entry.getRequestData();
		String currentAmount =  transaction.getAmount();
		
		long authorizedAmount = 0;
		
		// A null amount or one that trims to "0" gives zero; otherwise the string is read as minor
		// units, so "1250" gives 1250 both in the formatted amount and in the minor-unit field.
		if(currentAmount != null && !currentAmount.trim().equalsIgnoreCase("0"))
		{
			authorizedAmount = Long.parseLong(currentAmount);
		}
		
		try 
		{
			originalData = RequestHandler.setAmount(originalData, AmountUtils.formatAmount(transaction.getCurrency(), authorizedAmount));
			originalData = RequestHandler.setAmountInMinorUnits(originalData, String.valueOf(authorizedAmount));
			originalData = RequestHandler.setRequestType(originalData, RequestType.Conf);
			originalData = RequestHandler.setReference(originalData, response.getReference());
		} 
		catch (TransactionException e) 
		{
			Timber.w(e);
			return null;
		}
		
		if(originalData == null || originalData.length() == 0)
		{
			return null;
		}
		
		request.setRequestData(originalData);
		
		return request;
	}
	
	private void recalculateDelay()
	{
		try
		{			
			// With a 30 s base, three failures and 10 s jitter the result is 90 000 ms plus a
			// random 0 to 9 999 ms, before any max cap is applied.
			long newRate = this.baseDelay;
			
			/*
			 * Back off by the number of consecutive server failures.
			 */
			int factor = this.consecutiveServerFailures <= 1 ? 1 : this.consecutiveServerFailures;
			long jitter = 0;
			
			if(this.jitter > 0)
			{
				jitter = (long)(random.nextDouble() * this.jitter);
			}
			
			newRate = (newRate * factor) + jitter;
			
			// Check if max
			if (newRate > maxDelay)
			{
				// Over the cap, a random amount below the jitter is subtracted from maxDelay, so a
				// 60 000 ms cap with 10 000 ms jitter gives 50 001 to 60 000 ms; a draw above
				// maxDelay subtracts nothing.
				newRate = (long)(random.nextDouble() * this.jitter);
				newRate = maxDelay - (newRate > maxDelay ? 0 : newRate);
			}

			queueDelay = newRate;
		}
		catch(Exception ex)
		{
			Timber.w(ex, "Error processing queue frequency" + ex.getMessage());
			// The fallback clears the back-off and uses the base delay plus a random share of the
			// jitter, and the finally block still schedules the next pass.
			consecutiveServerFailures = 0;
			queueDelay = baseDelay + (long)(random.nextDouble() * jitter);
		}
		finally
		{
			// Scheduling runs on every path, so each delay computation is always followed by
			// exactly one queued pass.
			scheduleNextRun();
		}
	}
	
	/**
	 * Builds a status snapshot from the configured limit and expiry plus database counts, sizes
	 * and dates for pending and failed entries.
	 */
	RequestQueueStatus getQueueStatus() throws ChipDnaMobileException
	{
		RequestQueueStatus status = new RequestQueueStatus();
		
		ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
		
		status.setQueueLimit(properties.getQueueLimit());
		status.setRequestExpiry(properties.getRequestExpiry());
		
		OfflineDatabase database = OfflineDatabase.getInstance();
		
		status.setPendingCount(database.getEntryCount(OfflineQueueEntry.OfflineRequestState.Pending));		
		status.setFailedCount(database.getEntryCount(OfflineQueueEntry.OfflineRequestState.Failed));	
		
		status.setPendingSize(database.getEntryDataSize(OfflineQueueEntry.OfflineRequestState.Pending));		
		status.setFailedSize(database.getEntryDataSize(OfflineQueueEntry.OfflineRequestState.Failed));	
		
		status.setDatabaseSize(database.getDatabaseSize());
		status.setDateFormat("dd/MM/yyyy HH:mm:ss");
		status.setOldestPendingDate(database.getOldestEntryDate(OfflineQueueEntry.OfflineRequestState.Pending));
		status.setNewestPendingDate(database.getNewestEntryDate(OfflineQueueEntry.OfflineRequestState.Pending));
		
		List<OfflineQueueEntry> failedEntries = database.getQueueEntries(OfflineQueueEntry.OfflineRequestState.Failed);
		
		// Recovery voids and device events are left out, and the list of failed user references
		// stays unset when no entries have failed.
		if(failedEntries != null && !failedEntries.isEmpty())
		{
			List<String> requestRefs = new ArrayList<String>();
			
			for(OfflineQueueEntry entry : failedEntries)
			{
				//Don't include recovery voids or device events
				if(entry.getRequestType() != OfflineRequest.OfflineRequestType.RecoveryVoid && entry.getRequestType() != OfflineRequest.OfflineRequestType.DeviceEvent)
				{
					requestRefs.add(entry.getUserReference());
				}
			}
			
			status.setFailedUserReferences(requestRefs);
		}
		
		return status;
	}
}
