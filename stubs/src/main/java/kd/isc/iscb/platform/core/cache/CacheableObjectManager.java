// Stand-in for the host platform: one shared object per class and record id, made by the
// registered factory from the record loaded with the factory's selector.
package kd.isc.iscb.platform.core.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;

public final class CacheableObjectManager {
	private static final Map<Class<?>, CacheableObjectFactory<?>> FACTORIES = new ConcurrentHashMap<Class<?>, CacheableObjectFactory<?>>();
	private static final Map<String, Object> OBJECTS = new ConcurrentHashMap<String, Object>();

	public static void registerFactory(CacheableObjectFactory<?> factory) {
		FACTORIES.put(factory.target(), factory);
	}

	public static <T> T get(Class<T> type, long id) {
		String key = type.getName() + "#" + id;
		Object o = OBJECTS.get(key);
		if (o == null) {
			synchronized (OBJECTS) {
				o = OBJECTS.get(key);
				if (o == null) {
					CacheableObjectFactory<?> factory = FACTORIES.get(type);
					DynamicObject record = ORM.load(id, factory.entityType(), factory.getDynamicObjectSelector());
					if (record == null) {
						throw new IllegalArgumentException(String.format(ResManager.loadKDString("数据不存在：%1$s %2$s", "CacheableObjectManager_0", "isc-iscb-platform-core", new Object[0]), factory.entityType(), id));
					}
					o = factory.create(record);
					OBJECTS.put(key, o);
				}
			}
		}
		return type.cast(o);
	}
}
