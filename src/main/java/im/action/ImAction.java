/*
 * Base for step-driven asynchronous actions, driven from the main thread. start registers the
 * action with TaskManager, posts execute, posts step 1 through goToStep and arms a timeout. Each
 * step ends by calling nextStep or a fail method, and a step number beyond stepCount calls finish.
 * finish and finishWithError each take effect once: they cancel the timeout, call a listener or
 * the onFinish/onFailed hook, and remove the action from TaskManager. The fetch helpers enqueue
 * user requests whose listeners report back into this action.
 */
package im.action;

import app.net.Packet;
import app.runtime.AppContext;
import im.user.cmd.GetUidRequest;
import im.user.cmd.UserInfoRequest;
import im.user.InputValidator;
import im.user.LoginSession;
import app.user.UserRegistry;
import am.open.chat.emotion.EmojiTextLoader;

//聊天异步事件类
public abstract class ImAction
{
	public interface OnFailedListener
	{
		public void onActionFailed(String error);
	}

	public interface OnDoneListener
	{
		public void onActionDone();
	}

	public interface OnPartialListener
	{
		//进度取值[0,100]
		public void onActionPartiallyDone(double progress);
	}

	public interface OnDoneEndListener
	{
		public void onActionDoneEnd();
	}

	public OnFailedListener failListener;
	public OnDoneListener doneListener;
	public OnPartialListener partialListener;
	public OnDoneEndListener doneEndListener;
	/**
	 * Delay handed to AppContext.runDelayed by start, default 10; start replaces a value of zero
	 * or less with 60.
	 */
	public long timeoutSeconds;
	private long ownerUid;
	/**
	 * Package-visible so PartialProgressTask can drop progress that arrives after the action
	 * ended; start resets it to false.
	 */
	boolean finished;
	/**
	 * Seconds since the epoch, set by start only while still zero, so a restart keeps the first
	 * value.
	 */
	public long startTime;
	private int currentStep;
	private Runnable timeoutTask;
	/**
	 * Highest step number that is posted to run; default 2, so steps 1 and 2 run and nextStep from
	 * step 2 finishes the action.
	 */
	protected int stepCount;

	public ImAction()
	{
		this.timeoutSeconds = 10L;
		this.stepCount = 2;
		this.currentStep = 1;
	}

	private void fetchCid(long uid)
	{
		if (uid == 0L)
		{
			this.failWithImError();
			return;
		}
		UserInfoRequest userInfoRequest = new UserInfoRequest();
		userInfoRequest.addUid(uid);
		userInfoRequest.addProperty("cid");
		userInfoRequest.failureListener = new CidFetchFailedListener(this);
		userInfoRequest.recvListener = new CidFetchedListener(this);
		userInfoRequest.enqueue();
	}

	private void onNetworkError()
	{
		this.finishWithError("Network Error");
	}

	//数据返回进度，取值[0,100]
	public final void reportProgress(double progress)
	{
		// Values above 100 are rejected; off the main thread the call is re-posted as a
		// PartialProgressTask, which checks finished again when it runs.
		if (progress > 100.0)
		{
			EmojiTextLoader.logError();
			return;
		}
		if (AppContext.isMainThread())
		{
			if (!this.finished)
			{
				if (this.partialListener != null)
				{
					this.partialListener.onActionPartiallyDone(progress);
				}
			}
			return;
		}
		AppContext.getHandler().post(new PartialProgressTask(this, progress));
	}

	/**
	 * Main thread only, and a no-op once finished. With stepCount 2, goToStep(3) calls finish at
	 * once, while goToStep(2) posts a RunStepTask for step 2 to the handler.
	 */
	public final void goToStep(int step)
	{
		if (!AppContext.isMainThread())
		{
			EmojiTextLoader.logError();
			return;
		}
		if (!this.finished)
		{
			// The current step follows the given step; once it passes stepCount the action finishes
			// successfully instead of failing.
			if (this.currentStep != step)
			{
				this.currentStep = step;
			}
			if (step > this.stepCount)
			{
				this.finish();
				return;
			}
			AppContext.getHandler().post(new RunStepTask(this, step));
		}
	}

	/**
	 * A uid already mapped to a non-empty name in UserRegistry advances straight to the next step;
	 * otherwise a zero uid fails the action and any other uid enqueues a cid lookup whose
	 * listeners report back here.
	 */
	protected final void fetchCidIfNeeded(long uid)
	{
		String cid = UserRegistry.getInstance().getNameById(uid);
		if (cid.length() != 0)
		{
			this.nextStep();
			return;
		}
		if (uid == 0L)
		{
			this.failWithImError();
			return;
		}
		UserInfoRequest userInfoRequest = new UserInfoRequest();
		userInfoRequest.addUid(uid);
		userInfoRequest.addProperty("cid");
		userInfoRequest.failureListener = new CidFetchFailedListener(this);
		userInfoRequest.recvListener = new CidFetchedListener(this);
		userInfoRequest.enqueue();
	}

	/**
	 * Ignored after the action finished; RecvError becomes the "IMSDK Error" failure and any other
	 * code becomes "Network Error".
	 */
	public final void onNetworkStatus(Packet.ErrorCode code)
	{
		if (this.finished)
		{
			return;
		}
		if (code == Packet.ErrorCode.RecvError)
		{
			this.failWithImError();
			return;
		}
		this.finishWithError("Network Error");
	}

	/**
	 * The timeout is cancelled before the thread check, so a call from another thread still stops
	 * the timer even though the failure itself is dropped. A failListener replaces onFailed rather
	 * than running alongside it.
	 */
	public final void finishWithError(String error)
	{
		AppContext.cancelTask(this.timeoutTask);
		if (!AppContext.isMainThread())
		{
			EmojiTextLoader.logError();
			return;
		}
		if (!this.finished)
		{
			this.finished = true;
			System.out.println("done " + error);
			System.out.println("done " + this.getClass().getSimpleName());
			EmojiTextLoader.logToFile("done " + error);
			if (this.failListener != null)
			{
				this.failListener.onActionFailed(error);
			}
			else
			{
				this.onFailed(error);
			}
			TaskManager.getInstance().removeAction(this);
		}
	}

	public final boolean isFinished()
	{
		return this.finished;
	}

	public final long getOwnerUid()
	{
		return this.ownerUid;
	}

	public abstract void runStep(int n);

	/**
	 * No cache or zero check here; a zero uid is refused by UserInfoRequest.addUid.
	 */
	protected final void fetchBaseInfo(long uid)
	{
		UserInfoRequest userInfoRequest = new UserInfoRequest();
		userInfoRequest.addUid(uid);
		userInfoRequest.addProperty("baseinfo");
		userInfoRequest.failureListener = new BaseInfoFetchFailedListener(this);
		userInfoRequest.recvListener = new BaseInfoFetchedListener(this);
		userInfoRequest.enqueue();
	}

	/**
	 * An invalid cid fails the action; a cid already bound to a non-zero uid skips the network and
	 * advances; otherwise fetchUid checks the cid again and enqueues a GetUidRequest.
	 */
	protected final void fetchUidByCid(String cid)
	{
		if (!InputValidator.isValidCustomUserId(cid))
		{
			this.failWithImError();
			return;
		}
		long uid = UserRegistry.getInstance().getIdByName(cid);
		if (uid != 0L)
		{
			this.nextStep();
			return;
		}
		this.fetchUid(cid);
	}

	public final int getCurrentStep()
	{
		return this.currentStep;
	}

	protected final void fetchUid(String cid)
	{
		if (!InputValidator.isValidCustomUserId(cid))
		{
			this.failWithImError();
			return;
		}
		GetUidRequest getUidRequest = new GetUidRequest();
		getUidRequest.addCid(cid);
		getUidRequest.failureListener = new UidFetchFailedListener(this);
		getUidRequest.recvListener = new UidFetchedListener(this);
		getUidRequest.enqueue();
	}

	/**
	 * The owner uid is read from the login session at each start. timeoutTask is built once and
	 * reused, and cancelling it before runDelayed keeps a restarted action from holding two
	 * pending timeouts.
	 */
	public void start()
	{
		System.out.println("begin " + this.getClass().getSimpleName());
		if (!AppContext.isMainThread())
		{
			EmojiTextLoader.logError();
			return;
		}
		this.finished = false;
		this.ownerUid = LoginSession.getInstance().getUserId();
		TaskManager.getInstance().addAction(this);
		if (this.startTime == 0L)
		{
			this.startTime = System.currentTimeMillis() / 1000L;
		}
		// execute is posted before the first step, so it runs ahead of the step 1 that goToStep
		// posts afterwards.
		AppContext.getHandler().post(new ActionStartTask(this));
		this.goToStep(1);
		if (this.timeoutSeconds <= 0L)
		{
			this.timeoutSeconds = 60L;
		}
		if (this.timeoutTask == null)
		{
			this.timeoutTask = new TimeoutTask(this);
		}
		AppContext.cancelTask(this.timeoutTask);
		AppContext.runDelayed(this.timeoutSeconds, this.timeoutTask);
	}

	public void onFailed(String s){}

	/**
	 * Pre-increments, so currentStep holds the new step before goToStep runs; from step 2 with
	 * stepCount 2 this calls goToStep(3), which finishes.
	 */
	public final void nextStep()
	{
		this.goToStep(++this.currentStep);
	}

	/**
	 * Reports progress 100 before marking finished, then calls doneListener if set or else
	 * onFinish, and then doneEndListener in either case. A repeated call only prints a message.
	 */
	public final void finish()
	{
		System.out.println("done " + this.getClass().getSimpleName());
		AppContext.cancelTask(this.timeoutTask);
		if (!AppContext.isMainThread())
		{
			EmojiTextLoader.logError();
			return;
		}
		if (this.finished)
		{
			System.out.println("already isOver " + this.getClass().getSimpleName());
			return;
		}
		if (this.partialListener != null)
		{
			this.partialListener.onActionPartiallyDone(100.0);
		}
		this.finished = true;
		if (this.doneListener != null)
		{
			System.out.println("Listener onActionDone " + this.getClass().getSimpleName());
			this.doneListener.onActionDone();
		}
		else
		{
			System.out.println("onActionDone " + this.getClass().getSimpleName());
			this.onFinish();
		}
		if (this.doneEndListener != null)
		{
			this.doneEndListener.onActionDoneEnd();
		}
		TaskManager.getInstance().removeAction(this);
	}

	public final void failWithImError()
	{
		EmojiTextLoader.logError();
		this.finishWithError("IMSDK Error");
	}

	public final void failWithServerError()
	{
		EmojiTextLoader.logError();
		this.finishWithError("IMSDK Server Error");
	}

	public abstract void execute();

	public void onInit(){}

	public void onFinish(){}
}
