package com.pellalia.client;

import com.google.web.bindery.requestfactory.vm.impl.Deobfuscator;

/**
 * Deobfuscator builder for {@link MyRequestFactory}.
 */
public final class MyRequestFactoryDeobfuscatorBuilder extends
		Deobfuscator.Builder {

}
