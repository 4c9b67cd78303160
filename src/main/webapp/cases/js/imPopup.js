/* Popup windows of the generated HTML (JSHelper.IMPOPUP_JS): IMpopup (IMTypeeh's long values) and
   IMpopupIfNotRefresh (value selectors, skipped while an input's change refreshes the page). */

function IMpopup( url, name, w, h )
{
    var win = window.open( url, String( name ).replace( /\W/g, "_" ),
        "width=" + ( w || 500 ) + ",height=" + ( h || 300 ) + ",resizable=yes,scrollbars=yes" );
    if( win )
        win.focus();
}

function IMpopupIfNotRefresh( url, name, w, h )
{
    if( typeof isRefreshing != "undefined" && isRefreshing )
        return;
    IMpopup( url, name, w, h );
}
