/*
 * Assigns LockController's package-private context and bleClient fields from two dagger providers.
 * create builds an injector, and injectMembers fills a given controller. The provider checks are
 * assert statements, which run only when assertions are enabled, while a null controller always
 * raises NullPointerException.
 */
package app.ble.core;

import android.content.Context;

import com.polidea.rxandroidble.RxBleClient;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class LockControllerMembersInjector implements MembersInjector<LockController> {
  private final Provider<Context> contextProvider;
  private final Provider<RxBleClient> bleClientProvider;

  public LockControllerMembersInjector(
      Provider<Context> contextProvider, Provider<RxBleClient> bleClientProvider) {
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert bleClientProvider != null;
    this.bleClientProvider = bleClientProvider;
  }

  public static MembersInjector<LockController> create(
      Provider<Context> contextProvider, Provider<RxBleClient> bleClientProvider) {
    return new LockControllerMembersInjector(contextProvider, bleClientProvider);
  }

  @Override
  public void injectMembers(LockController instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The providers are queried at each injection, not when the injector is built.
    instance.context = contextProvider.get();
    instance.bleClient = bleClientProvider.get();
  }
}
