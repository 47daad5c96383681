/*
 * Lists the outcomes of submitting an activation PIN: accepted, wrong, expired, or a failure that
 * fits none of those.
 */
package com.hp.eprint.cloud.operation.auth;

public enum ActivateUserResponse
{
   /**
    * The PIN provided was correct.
    */
   OK,

   /**
    * The PIN sent was wrong.
    */
   INVALID_PIN,

   /**
    * The PIN verification expired.
    */
   EXPIRED_PIN,
   
   /**
    * Unknown error.
    */
   UNKNOWN
}
