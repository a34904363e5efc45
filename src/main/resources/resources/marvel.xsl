<?xml version="1.0" encoding="UTF-8"?>
<!--
  MPMU model to system map (MpmuTransform, for MpmuRefresher.updateDone).

  Input: the whole MPMU model, <Marvels id="MVS"> with one <Marvel id pmuAddress [serialNumber]
  [state]> per subscribed marvel, holding the views <Physical> (Cabinet > Cell > Cpu, Memory;
  IOChassis), <Environment> (PowerSupply, Fan, Temperature ...) and <Logical> (Partition number
  [name] cells="<cell numbers>" [telnetPort]). Any element may carry state = Okay, Unknown, Warning
  or Error.

  Output: <SystemMap> with one <Platform ID="<platform id>"> for each Marvel whose pmuAddress is
  the address of a platform MpmuRefresher serves (looked up with MpmuRefresher.getPlatformID):
    State       "<id>.state"       value "_worst_of_components", one Reason per component whose
                                   state is not Okay (Unknown while the marvel is removed or its
                                   physical view has not arrived)
    PropertyMap "<id>.pmap"        Serial Number, Number of Hard Partitions, and "_sum_of_..."
                                   values for Number of Processors, Total Memory, I/O Channels
    Partition   "<id>.hp<number>"  per logical partition, with State "<id>.hp<n>.state" over its
                                   own state and its cells, PropertyMap "<id>.hp<n>.pmap" with Name,
                                   Number of Processors and Total Memory of its cells
  MpmuTransform then replaces each "_worst_of..." by the worst Reason severity and each
  "_sum_of..." by the sum of the Property's child values.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:m="http://schemas.amsd.com/mpmu/marvel/general"
    xmlns:refresher="xalan://com.hp.asd.spm.server.marvel.MpmuRefresher"
    exclude-result-prefixes="m refresher">

  <xsl:output method="xml" indent="no"/>
  <xsl:strip-space elements="*"/>

  <xsl:template match="/">
    <SystemMap>
      <xsl:apply-templates select="m:Marvels/m:Marvel"/>
    </SystemMap>
  </xsl:template>

  <xsl:template match="m:Marvel">
    <xsl:variable name="pid" select="string(refresher:getPlatformID(string(@pmuAddress)))"/>
    <xsl:if test="$pid != ''">
      <xsl:variable name="known" select="not(@state = 'removed') and m:Physical"/>
      <Platform ID="{$pid}">
        <xsl:choose>
          <xsl:when test="$known">
            <State ID="{$pid}.state" value="_worst_of_components">
              <xsl:apply-templates mode="reason"
                  select="(m:Physical | m:Environment)//*[@state and @state != 'Okay']"/>
            </State>
          </xsl:when>
          <xsl:otherwise>
            <State ID="{$pid}.state" value="Unknown"/>
          </xsl:otherwise>
        </xsl:choose>
        <PropertyMap ID="{$pid}.pmap">
          <xsl:if test="@serialNumber">
            <Property name="Serial Number" value="{@serialNumber}" readonly="true"/>
          </xsl:if>
          <xsl:if test="$known">
            <xsl:if test="m:Logical">
              <Property name="Number of Hard Partitions" value="{count(m:Logical/m:Partition)}"
                        readonly="true"/>
            </xsl:if>
            <xsl:call-template name="capacity">
              <xsl:with-param name="cells" select="m:Physical//m:Cell"/>
            </xsl:call-template>
            <Property name="I/O Channels" value="_sum_of_slots" readonly="true">
              <xsl:for-each select="m:Physical//m:IOChassis">
                <Value><xsl:value-of select="@slots"/></Value>
              </xsl:for-each>
            </Property>
          </xsl:if>
        </PropertyMap>
        <xsl:if test="$known">
          <xsl:apply-templates select="m:Logical/m:Partition">
            <xsl:with-param name="pid" select="$pid"/>
          </xsl:apply-templates>
        </xsl:if>
      </Platform>
    </xsl:if>
  </xsl:template>

  <xsl:template match="m:Partition">
    <xsl:param name="pid"/>
    <xsl:variable name="hp" select="concat($pid, '.hp', @number)"/>
    <xsl:variable name="cellList" select="concat(' ', normalize-space(@cells), ' ')"/>
    <xsl:variable name="cells"
        select="../../m:Physical//m:Cell[contains($cellList, concat(' ', @number, ' '))]"/>
    <Partition ID="{$hp}">
      <xsl:copy-of select="@telnetPort"/>
      <State ID="{$hp}.state" value="_worst_of_cells">
        <xsl:apply-templates mode="reason"
            select="(. | $cells/descendant-or-self::*)[@state and @state != 'Okay']"/>
      </State>
      <PropertyMap ID="{$hp}.pmap">
        <Property name="Name">
          <xsl:attribute name="value">
            <xsl:choose>
              <xsl:when test="@name"><xsl:value-of select="@name"/></xsl:when>
              <xsl:otherwise><xsl:value-of select="concat('Partition ', @number)"/></xsl:otherwise>
            </xsl:choose>
          </xsl:attribute>
        </Property>
        <xsl:call-template name="capacity">
          <xsl:with-param name="cells" select="$cells"/>
        </xsl:call-template>
      </PropertyMap>
    </Partition>
  </xsl:template>

  <!-- processors and memory of a set of cells, summed by MpmuTransform -->
  <xsl:template name="capacity">
    <xsl:param name="cells"/>
    <Property name="Number of Processors" value="_sum_of_processors" readonly="true">
      <xsl:for-each select="$cells">
        <Value><xsl:value-of select="count(m:Cpu)"/></Value>
      </xsl:for-each>
    </Property>
    <Property name="Total Memory" value="_sum_of_memory" readonly="true">
      <xsl:for-each select="$cells/m:Memory">
        <Value><xsl:value-of select="@sizeMB"/></Value>
      </xsl:for-each>
    </Property>
  </xsl:template>

  <!-- one Reason per component that is not Okay; locator is its MPMU id -->
  <xsl:template match="*" mode="reason">
    <Reason drawer="{ancestor-or-self::m:Cell/@number}" instance="{@number}" locator="{@id}"
            severity="{@state}" type="{local-name()}"
            subtype="{local-name(ancestor-or-self::*[parent::m:Marvel])}">
      <xsl:attribute name="cabinet">
        <xsl:choose>
          <xsl:when test="ancestor-or-self::m:Cabinet">
            <xsl:value-of select="ancestor-or-self::m:Cabinet/@number"/>
          </xsl:when>
          <xsl:otherwise><xsl:value-of select="@cabinet"/></xsl:otherwise>
        </xsl:choose>
      </xsl:attribute>
      <xsl:attribute name="text">
        <xsl:choose>
          <xsl:when test="@text"><xsl:value-of select="@text"/></xsl:when>
          <xsl:otherwise>
            <xsl:value-of select="concat(local-name(), ' ', @number, ' ', @state)"/>
          </xsl:otherwise>
        </xsl:choose>
      </xsl:attribute>
    </Reason>
  </xsl:template>

</xsl:stylesheet>
