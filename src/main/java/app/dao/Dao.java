/*
 * Write contract that persists either one entity or a list of entities.
 */
package app.dao;

import in.fortytwo42.iam.models.BaseEntity;

import java.util.List;

public interface Dao {
  void save(BaseEntity input);

  void saveAll(List<? extends BaseEntity> entities);
}
