package com.zaldalio.libs;

/*
 * package private class
 */
final class SCardStructs {



/*
 * Here we declare the structure type class SCardHeader
 */
final class SCardHeader{


    /**
     * Fields have package access, and each instance needs an enclosing SCardStructs instance.
     */
    long length;



    short firstFlags;

    short secondFlags;

    short thirdFlags;



    long timeout;


    byte[] data;

}






    }
