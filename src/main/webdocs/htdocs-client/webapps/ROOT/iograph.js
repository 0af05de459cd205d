// Shows the throughput blocks (app?operation=j&st=iog, IOGraphData.jsp) in the element "graph", every 5 seconds
function pollGraph() {
	fetch('app?operation=j&st=iog').then(function(r) { return r.json(); }).then(function(points) {
		document.getElementById('graph').textContent = points.map(function(p) { return p.join('  '); }).join('\n');
	});
}
pollGraph(); setInterval(pollGraph, 5000);
