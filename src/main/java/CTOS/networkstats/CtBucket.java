/*
 * Holds one network-usage record (uid, tag, state, roaming flag, begin and end timestamps, and
 * received and sent byte and packet counts) and carries it between processes as a Parcelable. The
 * Parcel constructor and writeToParcel use one fixed field order, so they must always be changed
 * together.
 */
package CTOS.networkstats;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CtBucket implements Parcelable {

    /**
     * State that traffic was not separated for default and foreground states.
     */
    public static final int STATE_ALL = -1;

    // for normal apps
    public static final int STATE_DEFAULT = 0x00000001;
    // for top or foreground apps
    public static final int STATE_FOREGROUND = 0x00000002;

    /**
     * Kept only in source, so nothing of it reaches run time, and no list of allowed values is
     * attached to it here.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface State{}

    /**
     * Traffic was not separated for roaming and non-roaming.
     */
    public static final int ROAMING_ALL = -1;

    public static final int ROAMING_NO = 1;

    public static final int ROAMING_YES = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Roaming{}

    /**
     * All fields are public and mutable, and there are no setters, so producers fill a bucket by
     * assigning them directly.
     */
    public int mUid;
    public int mTag;
    public int mState;
    public int mRoaming;
    public long mBeginTimeStamp;
    public long mEndTimeStamp;
    public long mRxBytes;
    public long mRxPackets;
    public long mTxBytes;
    public long mTxPackets;

    /**
     * Leaves every field zero, and zero is none of the STATE_ or ROAMING_ constants, so callers
     * must set state and roaming themselves.
     */
    public CtBucket() {
    }

    public int getUid() {
        return mUid;
    }

    public int getTag() {
        return mTag;
    }

    public int getState() {
        return mState;
    }

    public int getRoaming() {
        return mRoaming;
    }

    public long getStartTimeStamp() {
        return mBeginTimeStamp;
    }

    public long getEndTimeStamp() {
        return mEndTimeStamp;
    }

    public long getRxBytes() {
        return mRxBytes;
    }

    public long getTxBytes() {
        return mTxBytes;
    }

    public long getRxPackets() {
        return mRxPackets;
    }

    public long getTxPackets() {
        return mTxPackets;
    }

    /**
     * Reads four ints and then six longs, in exactly the order writeToParcel writes them. One
     * swapped or missing read shifts every later field.
     */
    public CtBucket(Parcel in) {
        mUid = in.readInt();
        mTag = in.readInt();
        mState = in.readInt();
        mRoaming = in.readInt();
        mBeginTimeStamp = in.readLong();
        mEndTimeStamp = in.readLong();
        mRxBytes = in.readLong();
        mRxPackets = in.readLong();
        mTxBytes = in.readLong();
        mTxPackets = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mUid);
        out.writeInt(mTag);
        out.writeInt(mState);
        out.writeInt(mRoaming);
        out.writeLong(mBeginTimeStamp);
        out.writeLong(mEndTimeStamp);
        out.writeLong(mRxBytes);
        out.writeLong(mRxPackets);
        out.writeLong(mTxBytes);
        out.writeLong(mTxPackets);
    }

    /**
     * Returns 0 because none of the fields holds a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable machinery uses this on the receiving side to rebuild single buckets and
     * arrays of them.
     */
    public static final Creator<CtBucket> CREATOR = new Creator<CtBucket>() {
        @Override
        public CtBucket createFromParcel(Parcel in) {
            return new CtBucket(in);
        }

        @Override
        public CtBucket[] newArray(int size) {
            return new CtBucket[size];
        }
    };
}
