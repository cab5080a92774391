/*
 * Defines the message category "openstack.nfv" and the numeric message codes used with it, grouped
 * into ranges. Codes 10–19 are reserved for interface exceptions. Codes 50–99 cover virtualization
 * events: networks use 50s, images 60–74, VNF discovery 80–81 and VM instances 90–99. Each code is
 * unique within the category.
 */
package com.obviro.openstack.nfv;

public interface INfvMessageDefs
{
    /**
     * Pairs with every code below, so a code only has meaning within this category.
     */
    public static final String MSG_CATEGORY = "openstack.nfv";

// Nfv Interface exceptions (10-19) ============================================
   public static final int EXCEPTION_AUTHENTICATION = 10;
   /**
    * Authentication and connection failures use the first two codes of the 10–19 block.
    */
   public static final int EXCEPTION_CONNECTION = 11;

// ************** Virtualization Constants 50-99 *************
    public static final int NETWORK_CREATED = 50;
    public static final int SUBNET_CREATED = 51;
    public static final int NETWORK_DELETED = 52;
    public static final int ROUTER_CREATED = 53;

//Image
    public static final int IMAGE_DOWNLOADED = 60;
    /**
     * Image codes run in sequence from 60 through 74, going past 69 into the 70s.
     */
    public static final int IMAGE_ADDED = 61;
    public static final int IMAGE_UPDATED = 62;
    public static final int IMAGE_REMOVED = 63;
    public static final int IMAGE_COPIED = 64;
    public static final int IMAGE_ALREADY_EXISTS = 65;
    public static final int IMAGE_REMOVE_FAILED = 66;
    public static final int IMAGE_CHECKSUM_ERROR = 67;
    public static final int IMAGE_SOURCE_NOT_FOUND = 68;
    public static final int IMAGE_FILE_NOT_FOUND = 69;
    public static final int IMAGE_FILE_CANNOT_READ = 70;
    public static final int IMAGE_FILE_INVALID_NAME = 71;
    public static final int IMAGE_FILE_CANNOT_WRITE = 72;
    public static final int IMAGE_FILE_NO_PATH_PERM = 73;
    public static final int IMAGE_FILE_UPLOAD_FAIL = 74;

//VNF Discovery
    public static final int VNFD_DISCOVERY_NO_SERVERS = 80;
    /**
     * Discovery codes signal that a VNF found no servers or no ports.
     */
    public static final int VNFD_DISCOVERY_NO_PORTS = 81;

//VM Instance Messages
    public static final int SERVER_BOOT_COMPLETED = 90;
    /**
     * The VM instance codes fill the whole 90–99 range, so a new instance code cannot fit here.
     */
    public static final int SERVER_BOOT_FAILED = 91;
    public static final int SERVER_MIGRATE_FAILED = 92;
    public static final int SERVER_STARTED = 93;
    public static final int SERVER_STOPPED = 94;
    public static final int SERVER_RESUMED = 95;
    public static final int SERVER_SUSPENDED = 96;
    public static final int SERVER_MIGRATED = 97;
    public static final int SERVER_NO_ACTION = 98;
    public static final int SERVER_NOT_HEALED = 99;

}
