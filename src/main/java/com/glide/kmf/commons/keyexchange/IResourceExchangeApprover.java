package com.glide.kmf.commons.keyexchange;

import com.glide.kmf.commons.PolicyResult;

/**
 * The interface to bridge the access from KMF exporter side to
 * the approval policy records and to the exchange request records for updating request status.
 */
public interface IResourceExchangeApprover {

	/**
	 * A "fake" policy id returned for automatic key exchange requests, which are
	 * approved without a real policy record.
	 */
	public static final String PRETEND_AUTO_KEY_EXCHANGE_POLICY = "a_fake_pretend_policy_for_auto_key_exchange_auto_approval";


	/**
	 * Search the published policies against new exchange
	 * request and update the approval detail of the request if the match is found.
	 *
	 * @param request is the object representing the new key exchange request.
	 * @param result can be REJECT or TRACK.
	 * @return the sys id of the first matching policy record;
	 *    		   return null if there is no match.
	 */
	String fetchAndUpdateMatchingPolicy(IResourceExchangeRequest request, PolicyResult result);

	/**
	 * Create a new policy record from the key-exchange details of the request.
	 *
	 * @param request is the key-exchange request the policy is created for.
	 * @param approvalType is used to set the approval type of the policy.
	 * @param resetComments, when true, the comments field of the request is cleared;
	 *                       otherwise, the provided comments are just appended to the request.
	 * @return the result of the policy creation.
	 */
	String createPolicy(IResourceExchangeRequest request,
			 KMFResourceExchangePolicyApprovalType approvalType,
			 boolean resetComments);

	/**
	 *  Same as above method, except for that a user-supplied policy object is used.
	 *
	 * @param policy is hierarchical policy object.
	 * @param resetComments, when true, the comments field of the request is cleared;
	 *                       otherwise, the provided comments are just appended to the request.
	 * @return the result of the policy creation.
	 */
	String createPolicy(ResourceExchangePolicyDTO policy,
			 boolean resetComments);

	/**
	 * Update the key-exchange request based on the matching policy.
	 *
	 * @param request is the key-exchange request to update.
	 * @param approvalPolicyId is the sys id of the matching policy.
	 */
	void updateResourceExchangeRequest(IResourceExchangeRequest request, String approvalPolicyId);

}
