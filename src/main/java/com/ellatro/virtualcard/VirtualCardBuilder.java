/*
 * Fluent entry point for creating a VirtualCard. cardId() starts a Builder that fills a private
 * VirtualCardBuilder used only as a holder for the values, and build() passes them all to the
 * VirtualCard constructor. That constructor applies the fallbacks and throws when the context, the
 * messaging hook or the required credentials cannot be resolved.
 */
package com.ellatro.virtualcard;

import android.content.Context;

public class VirtualCardBuilder {
	private String cardId = null;
	private String hardwareId = null;
	private String hash = null;
	private String tokenSecret = null;
	private String accessToken = null;
	private String consumerKey = null;
	private String consumerSecret = null;
	private VirtualCardMessaging virtualCardMessaging = null;
	private Context context = null;
	
	/**
	 * Private, so only the nested Builder creates instances.
	 */
	private VirtualCardBuilder() {
	}

	private static class Builder implements IBuild {
		private VirtualCardBuilder instance = new VirtualCardBuilder();

		public Builder(String cardId) {
			instance.cardId = cardId;
		}
		
		public IBuild cardId(String cardId) {
			instance.cardId = cardId;
			return this;
		}
		
		@Override
		public IBuild context(Context context) {
			instance.context = context;
			return this;
		}

		@Override
		public IBuild deviceHardwareId(String hardwareId) {
			instance.hardwareId = hardwareId;
			return this;
		}
		
		@Override
		public IBuild cardAgentCodeHash(String hash) {
			instance.hash = hash;
			return this;
		}
		
		@Override
		public IBuild walletTokenSecret(String tokenSecret) {
			instance.tokenSecret = tokenSecret;
			return this;
		}
		
		@Override
		public IBuild walletAccessToken(String accessToken) {
			instance.accessToken = accessToken;
			return this;
		}
		
		@Override
		public IBuild virtualCardMessaging(VirtualCardMessaging virtualCardMessaging) {
			instance.virtualCardMessaging = virtualCardMessaging;
			return this;
		}
		
		@Override
		public IBuild mobileAppConsumerKey(String consumerKey) {
			instance.consumerKey = consumerKey;
			return this;
		}
		
		@Override
		public IBuild mobileAppConsumerSecret(String consumerSecret) {
			instance.consumerSecret = consumerSecret;
			return this;
		}

		@Override
		public VirtualCard build() {
			// Each call creates a new VirtualCard from the current values. Setting no context
			// makes the constructor throw CONTEXT_REQUIRED.
			return new VirtualCard(instance.context, instance.cardId, instance.hash, instance.tokenSecret, instance.accessToken, instance.consumerKey, instance.consumerSecret, instance.virtualCardMessaging, instance.hardwareId);
		}
		
	}
	
	/**
	 * The card ID is the only value fixed at start; the others stay null until set.
	 */
	public static IBuild cardId (String cardId) {
		return new Builder(cardId);
	}
	
	public static interface IBuild {
		IBuild cardAgentCodeHash(String hash);
		IBuild walletTokenSecret(String tokenSecret);
		IBuild walletAccessToken(String accessToken);
		IBuild virtualCardMessaging(VirtualCardMessaging virtualCardMessaging);
		IBuild mobileAppConsumerKey(String consumerKey);
		IBuild mobileAppConsumerSecret(String consumerSecret);
		IBuild deviceHardwareId(String hardwareId);
		IBuild context(Context context);
		VirtualCard build();
	}
}
