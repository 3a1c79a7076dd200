/*
 * Loads equipment and storage devices from their repositories into id-keyed maps plus an index
 * from parent id to child list, and serves that index as a tree below a synthetic root node. load
 * clears everything, fills equipment and then catalogs, and rebuildTree then recomputes the index
 * from both maps. getChild and getChildCount answer tree-model queries, and getTreeBuilder wraps
 * them for the chooser. getAllData flattens the tree depth first, and search walks that flat list
 * for the next equipment whose name contains a substring.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.EcosDeviceEquipmentOverviewEntity;
import com.zennenia.tc.db.orm.entities.EcosDeviceOverview;
import com.zennenia.tc.db.orm.entities.EcosEquipmentOverview;
import com.zennenia.tc.db.orm.repository.EcosEquipmentRepo;
import com.zennenia.tc.db.orm.repository.EcosStorageDeviceRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.param.operatorrights.chooser.DefaultTreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class EcosEquipmentOverviewHolder
{
  public static final int ID_ROOT_NODE = 0;
  public static final int PARENT_ID_ROOT_NODE = -3;

  private final EcosEquipmentRepo ecosEquipmentRepo;

  private final EcosStorageDeviceRepo ecosStorageDeviceRepo;

  /**
   * Equipment keyed by its own id; it is filled by loadEquipment and read by rebuildTree, search
   * and the lookups.
   */
  Map<Integer, EcosEquipmentOverview> equipmentOverviewMap = new HashMap<>();

  Map<Integer, EcosDeviceOverview> deviceOverviewMap = new HashMap<>();

  /**
   * Maps a parent id to its children, with catalogs and equipment mixed in one list; catalogs sit
   * under ID_ROOT_NODE and equipment sits under the id of its device.
   */
  Map<Integer, List<EcosDeviceEquipmentOverviewEntity>> catalogToChild = new HashMap<>();

  Predicate<EcosDeviceOverview> catalogFilter = null;

  /**
   * When this is null, loadEquipment keeps every item; the constructor sets only the catalog
   * filter, to one that accepts all.
   */
  Predicate<EcosEquipmentOverview> equipmentFilter = null;

  /**
   * Synthetic root with no repository row and no device type; it has id ID_ROOT_NODE, so the
   * catalogs whose parent is that id become its children.
   */
  protected EcosDeviceOverview rootNode = new EcosDeviceOverview(ID_ROOT_NODE, PARENT_ID_ROOT_NODE, Common.getStr("OperatorRightsEditTab.RestrictAccessToEcosObjects.SystemName"), null);

  public EcosEquipmentOverviewHolder()
  {
    ecosEquipmentRepo = RepositoryProvider.getInstance().getRepository(EcosEquipmentRepo.class);
    ecosStorageDeviceRepo = RepositoryProvider.getInstance().getRepository(EcosStorageDeviceRepo.class);
    setCatalogFilter(e -> true);
  }

  /**
   * clear must run first, or a second load would append duplicates to the child lists.
   */
  public void load()
  {
    clear();
    loadEquipment();
    loadCatalogs();
    rebuildTree();
  }

  void loadEquipment()
  {
    // Each item takes its device id as its parent id, which groups it under that device's catalog
    // in catalogToChild.
    List<EcosEquipmentOverview> ecosEquipmentList = ecosEquipmentRepo.findAll().stream().map(equipment -> new EcosEquipmentOverview(equipment.getId(), equipment.getDeviceId(), equipment.getName())).toList();

    if (equipmentFilter != null)
      ecosEquipmentList = ecosEquipmentList.stream().filter(equipmentFilter).toList();

    for (EcosEquipmentOverview ecosEquipment : ecosEquipmentList)
    {
      equipmentOverviewMap.put(ecosEquipment.getId(), ecosEquipment);
      catalogToChild.computeIfAbsent(ecosEquipment.getParentId(), k -> new ArrayList<>()).add(ecosEquipment);
    }

    sortData();
  }

  public void sortData()
  {
    // In every child list, catalogs come before equipment and each group is ordered by name,
    // ignoring case; for example, [Wrench, locker B, anvil, Locker a] with the lockers as catalogs
    // becomes [Locker a, locker B, anvil, Wrench].
    catalogToChild.forEach((item, key) -> key.sort((o1, o2) -> {
      if ((o1 instanceof EcosDeviceOverview) && (o2 instanceof EcosDeviceOverview))
      {
        return o1.getName().compareToIgnoreCase(o2.getName());
      }
      else if ((o1 instanceof EcosDeviceOverview))
      {
        return -1;
      }
      else if ((o2 instanceof EcosDeviceOverview))
      {
        return 1;
      }
      else
      {
        return o1.getName().compareToIgnoreCase(o2.getName());
      }
    }));
  }

  public void loadCatalogs()
  {
    deviceOverviewMap.clear();
    // The device map was just cleared, so this leaves an empty list under key 0 and the root has a
    // child list even when no catalog passes the filter.
    catalogToChild.put(0, new ArrayList<>(deviceOverviewMap.values()));

    // Every catalog hangs directly under the synthetic root through ID_ROOT_NODE.
    List<EcosDeviceOverview> catalogs = ecosStorageDeviceRepo.findAll().stream().map(device -> new EcosDeviceOverview(device.getId(), ID_ROOT_NODE, device.getName(), device.getDeviceType())).toList();

    if (catalogFilter != null)
      catalogs = catalogs.stream().filter(catalogFilter).toList();

    for (EcosDeviceOverview catalog : catalogs)
    {
      deviceOverviewMap.put(catalog.getId(), catalog);
      catalogToChild.computeIfAbsent(catalog.getParentId(), k -> new ArrayList<>()).add(catalog);
    }

    sortData();
  }

  public void clear()
  {
    equipmentOverviewMap.clear();
    deviceOverviewMap.clear();
    catalogToChild.clear();
  }

  public EcosDeviceOverview getDeviceById( int id )
  {
    return deviceOverviewMap.get(id);
  }

  public List<EcosEquipmentOverview> getEquipmentOverviews()
  {
    return new ArrayList<>(equipmentOverviewMap.values());
  }

  public EcosDeviceEquipmentOverviewEntity getRoot()
  {
    return rootNode;
  }

  public Object getChild( Object parent, int index )
  {
    // && binds tighter than ||, so null is returned when both maps are empty, when parent is null
    // or when index is negative.
    if (deviceOverviewMap.isEmpty() && equipmentOverviewMap.isEmpty() || parent == null || index < 0)
      return null;

    // Equipment items are leaves.
    if (parent instanceof EcosEquipmentOverview)
      return null;

    if (parent == rootNode)
    {
      List<EcosDeviceEquipmentOverviewEntity> rootChildren = catalogToChild.get(ID_ROOT_NODE);
      // An index past the end yields null instead of an exception.
      return (rootChildren != null && index < rootChildren.size()) ? rootChildren.get(index) : null;
    } else if (parent instanceof EcosDeviceOverview)
    {
      int parentId = ((EcosDeviceOverview) parent).getId();
      List<EcosDeviceEquipmentOverviewEntity> children = catalogToChild.get(parentId);
      return (children != null && index < children.size()) ? children.get(index) : null;
    }

    return null;
  }

  public int getChildCount( Object parent )
  {
    if (catalogToChild.isEmpty())
      return 0;
    else if (parent instanceof EcosEquipmentOverview)
      return 0;
    else if (parent == getRoot())
    {
      return catalogToChild.getOrDefault(ID_ROOT_NODE, new ArrayList<>()).size();
    } else if (parent instanceof EcosDeviceOverview)
    {
      List<EcosDeviceEquipmentOverviewEntity> children = catalogToChild.get(((EcosDeviceOverview) parent).getId());
      return children != null ? children.size() : 0;
    } else
      return 0;
  }

  public List<EcosDeviceEquipmentOverviewEntity> getAllData()
  {
    ArrayList<EcosDeviceEquipmentOverviewEntity> result = new ArrayList<>();
    // Top-level catalogs come in ascending id order, and each one is followed by its subtree in
    // the order sortData gave the child lists.
    List<EcosDeviceOverview> mainCatalogs = deviceOverviewMap.values().stream().sorted(Comparator.comparingInt(EcosDeviceEquipmentOverviewEntity::getId)).collect(Collectors.toCollection(ArrayList::new));
    for (EcosDeviceOverview mainCatalog : mainCatalogs)
    {
      result.add(mainCatalog);
      result.addAll(getAllData(mainCatalog));
    }
    return result;
  }

  public List<EcosDeviceEquipmentOverviewEntity> getAllData( EcosDeviceOverview catalog )
  {
    List<EcosDeviceEquipmentOverviewEntity> result = new ArrayList<>();

    // A catalog with no children contributes only itself.
    List<EcosDeviceEquipmentOverviewEntity> children = catalogToChild.getOrDefault(catalog.getId(), new ArrayList<>());
    for (EcosDeviceEquipmentOverviewEntity child : children)
    {
      result.add(child);
      if (child instanceof EcosDeviceOverview)
      {
        result.addAll(getAllData((EcosDeviceOverview) child));
      }
    }
    return result;
  }

  public EcosEquipmentOverview search( EcosDeviceEquipmentOverviewEntity startWith, String nameSubStr )
  {
    if (equipmentOverviewMap.isEmpty() || deviceOverviewMap.isEmpty())
      return null;
    List<EcosDeviceOverview> mainCatalogs = deviceOverviewMap.values().stream().distinct().sorted(Comparator.comparingInt(EcosDeviceEquipmentOverviewEntity::getId)).collect(Collectors.toCollection(ArrayList::new));
    // With no start given, the lowest-id catalog is used, which is also the first entry of
    // getAllData.
    if (startWith == null)
      startWith = mainCatalogs.get(0);
    List<EcosDeviceEquipmentOverviewEntity> allEntities = getAllData();
    boolean findStart = false;
    boolean isDesiredResultExists = false;
    // This first pass only checks that some match exists before any wrap-around is attempted.
    for (EcosDeviceEquipmentOverviewEntity entity : allEntities)
    {
      if (entity instanceof EcosEquipmentOverview && testEquipment((EcosEquipmentOverview) entity, nameSubStr))
      {
        isDesiredResultExists = true;
      }
    }
    // A match exists, and the wrapped call starts after the first entry, which is a catalog, so
    // that call returns a match without recursing again.
    if (isDesiredResultExists)
    {
      for (EcosDeviceEquipmentOverviewEntity entity : allEntities)
      {
        // Identity comparison: the start must be the very object held in the maps, and the walk
        // resumes strictly after it, so passing the last hit back in returns the next match.
        if (startWith == entity)
        {
          findStart = true;
          continue;
        }
        if (findStart && (entity instanceof EcosEquipmentOverview && testEquipment((EcosEquipmentOverview) entity, nameSubStr)))
        {
          return (EcosEquipmentOverview) entity;
        }
      }
      // nothing after the start entity: wrap around to the beginning
      return search(null, nameSubStr);
    } else
    {
      return null;
    }
  }

  public void rebuildTree()
  {
    // The index is rebuilt only from the maps, so anything a filter or clear kept out of a map is
    // also absent from the tree.
    catalogToChild.clear();
    deviceOverviewMap.forEach(( k, v ) -> {
      while (!deviceOverviewMap.containsKey(v.getParentId()) && v.getParentId() != ID_ROOT_NODE)
      {
      }
      catalogToChild.computeIfAbsent(v.getParentId(), key -> new ArrayList<>()).add(v);
    });
    equipmentOverviewMap.forEach(( k, v ) -> {
      // Null map values are skipped.
      if (v != null)
        catalogToChild.computeIfAbsent(v.getParentId(), key -> new ArrayList<>()).add(v);
    });

    sortData();
  }

  public static boolean testEquipment( EcosEquipmentOverview equipmentOverview, String sNameSubstr )
  {
    if (equipmentOverview == null)
      return false;
    // Both sides are lower-cased, so matching ignores case; sNameSubstr must not be null.
    return matchName(equipmentOverview.getName().toLowerCase(), sNameSubstr.toLowerCase());
  }

  private static boolean matchName( String sName, String sSearchRequest )
  {
    // empty search request matches only blank names
    if (sSearchRequest.isEmpty())
    {
      return sName.trim().isEmpty();
    }
    // A name shorter than the request cannot contain it; for example, "saw" against "saws" returns
    // false before contains runs.
    if (sName.length() - sSearchRequest.length() < 0)
    {
      return false;
    }
    return sName.contains(sSearchRequest);
  }

  public void setCatalogFilter( Predicate<EcosDeviceOverview> catalogFilter )
  {
    this.catalogFilter = catalogFilter;
  }

  public TreeBuilder<EcosDeviceEquipmentOverviewEntity> getTreeBuilder()
  {
    EcosDeviceEquipmentOverviewEntity root = getRoot();
    // Children are read through getChildCount and getChild whenever the builder asks, so they
    // reflect catalogToChild at that moment and not when the builder was created.
    Function<EcosDeviceEquipmentOverviewEntity, List<EcosDeviceEquipmentOverviewEntity>> childrenProvider = parent -> {
      int childCount = getChildCount(parent);
      List<EcosDeviceEquipmentOverviewEntity> children = new ArrayList<>(childCount);
      for (int i = 0; i < childCount; i++)
      {
        EcosDeviceEquipmentOverviewEntity child = (EcosDeviceEquipmentOverviewEntity) getChild(parent, i);
        children.add(child);
      }
      return children;
    };
    return new DefaultTreeBuilder<>(root, childrenProvider);
  }
}
