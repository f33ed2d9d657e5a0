/*
 * Wraps a scanned Bluetooth lock node as a set of values decoded once from its advertising data,
 * plus live queries that read the node again on each call. getOcsLockFromNode reads the lock
 * number, group, status, battery and firmware bytes from the node's advertise info. It maps them
 * onto the class constants, clamps the battery value and returns null if any step throws.
 * Connection state, RSSI, tag, start-button and user-mode queries go back to the node, so they
 * reflect its current state rather than the moment of construction.
 */
package com.garlalin.ocssmartlibrary;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.util.Comparator;

/**
 * Container of information about a node of lock
 **/
public class OcsLock
{
    /**
     * FREE_LOCK and CLOSE_STATUS share the value 1, and DEDICATED_LOCK and OPEN_STATUS share 2, so
     * compare a value only with the constants of its own field.
     */
    public static final int CLOSE_STATUS = 1;
    public static final int DEDICATED_LOCK = 2;
    public static final int FREE_LOCK = 1;
    public static final int OPEN_STATUS = 2;

    /**
     * Sorts locks in ascending lock-number order by subtraction; for example, locks 5 and 12 give
     * -7, so lock 5 comes first.
     */
    public static Comparator<OcsLock> ocsLockComparator = (o1, o2) -> o1.getLockNumber() - (o2.getLockNumber());


    private int lockNumber;
    private int lockStatus;
    private int battLevel;
    private int lockType;
    private String fwVersion;
    private Node node;

    /**
     * Constructor of OcsLock
     * @param pLockNumber The lock number
     * @param pLockType dedicated (type = 2) or free lock (type = 1)
     * @param pLockStatus OPEN(status = 2) or CLOSE(status = 1)
     * @param pBattLevel the lock's battery level
     * @param pFwVersion the firmware version string
     * @param pNode Node with the Bluetooth specific info
     */
    private OcsLock(int pLockNumber, int pLockType, int pLockStatus, int pBattLevel, String pFwVersion, Node pNode)
    {
        lockNumber = pLockNumber;
        lockType = pLockType;
        lockStatus = pLockStatus;
        battLevel = pBattLevel;
        fwVersion = pFwVersion;
        node = pNode;

        // Any type other than 1 or 2 falls back to FREE_LOCK; for example, type 7 is stored as 1.
        if ( (lockType != FREE_LOCK) && (lockType != DEDICATED_LOCK) )
            lockType = FREE_LOCK;

        // Any status other than 1 or 2 falls back to OPEN_STATUS, so an unknown state is reported
        // as open.
        if ( (lockStatus != OPEN_STATUS) && (lockStatus != CLOSE_STATUS) )
            lockStatus = OPEN_STATUS;
    }

    /**
     * Generate a lock from a Node
     * @return null if error exist with parameter pNode or a valid OcsLock if everything its's OK
     */
    public static OcsLock getOcsLockFromNode(Node pNode)
    {
        // Any exception is caught and turned into a null result, including a null node, missing
        // advertise info or a lock-number or firmware array shorter than three entries.
        try {
            byte[] lockNumber = pNode.getAdvertiseInfo().getLockNum();
            int iLockNumber = BinaryHelper.from3BytesToInt(lockNumber[0], lockNumber[1], lockNumber[2]);
            // Only a group value of 2 means dedicated; every other group value means free.
            int iLockType = BinaryHelper.from1ByteToInt(pNode.getAdvertiseInfo().getLockGroup()) == 2 ? DEDICATED_LOCK : FREE_LOCK;
            // Only a status value of 1 means closed; every other value means open.
            int iLockStatus = BinaryHelper.from1ByteToInt(pNode.getAdvertiseInfo().getLockStatus()) == 1 ? CLOSE_STATUS : OPEN_STATUS;
            int iBattLevel = BinaryHelper.from1ByteToInt(pNode.getAdvertiseInfo().getBatLevel());
            // Clamps the battery value to 0..100; for example, 150 becomes 100 and -5 becomes 0.
            iBattLevel = (iBattLevel > 100) ? 100 : ((iBattLevel < 0) ? 0 : iBattLevel);
            // Joins the three firmware bytes, each converted to an integer, with dots into the
            // form "a.b.c".
            String sFwVersion = BinaryHelper.from1ByteToInt(pNode.getAdvertiseInfo().getFwAppVersion()[0]) + "." +
                    BinaryHelper.from1ByteToInt(pNode.getAdvertiseInfo().getFwAppVersion()[1]) + "." +
                    BinaryHelper.from1ByteToInt(pNode.getAdvertiseInfo().getFwAppVersion()[2]);

            return new OcsLock(iLockNumber, iLockType, iLockStatus, iBattLevel, sFwVersion, pNode);
        }
        catch (Exception ex){
            return null;
        }
    }

    /**
     *
     * @return The BlueSTSDK Node from the Bluetooth library
     */
    Node getNode()
    {
        // Package-private so that the manager can hand the underlying node to the connection and
        // firmware-update code.
        return node;
    }

    /**
     *
     * @return The battery level in a range of [0-100]
     */
    public int getBattLevel()
    {
        return battLevel;
    }

    /**
     *
     * @return Lock number
     */
    public int getLockNumber()
    {
        return lockNumber;
    }

    /**
     *
     * @return  OPEN(status = 2) or CLOSE(status = 1)
     */
    public int getLockStatus()
    {
        return lockStatus;
    }

    /**
     *
     * @return Dedicated (type = 2) or free lock (type = 1)
     */
    public int getLockType()
    {
        return lockType;
    }

    /**
     *
     * @return The current Node state
     */
    public Node.State getNodeConnectionStatus()
    {
        return node.getState();
    }

    /**
     *
     * @return The last RSSI of the node
     */
    public int getRSSI()
    {
        return node.getLastRssi();
    }

    /**
     *
     * @return TAG to use with the bluetooth library
     */
    public String getTag()
    {
        return node.getTag();
    }

    /**
     *
     * @return true if the start button has been pressed for this lock
     */
    public boolean hasStartBeenPressed()
    {
        // The start button counts as pressed only when the node's current config mode equals 1.
        return node.getAdvertiseInfo().getConfigMode() == 1;
    }

    /**
     *
     * @return true if the lock is in USER APP mode
     */
    public boolean isInUserMode(){
        // Reads the board type from the node's current advertise info, not from a value captured
        // at construction.
        return (node.getAdvertiseInfo().getBoardType() == Node.Type.USER_APP);
    }
}
